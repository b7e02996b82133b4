/*
 * Plays a timed audiovisual sequence as a Processing sketch. setup loads images, two raw volume
 * datasets and a vector field from one zip package and configures a volume renderer, and draw
 * derives a frame index from the milliseconds since the music started and uses it as its only
 * clock. Up to about 153.2 seconds, regisseur steers the volume renderer through pointer moves,
 * transfer-function changes and a dataset switch, while image overlays fade by per-frame alpha
 * counters. After that, VektorRegisseur shows the grid field colored by magnitude and advects a
 * streakline, rake particles and image-derived particle sets through it. RegularGrid supplies
 * bilinear interpolation to the particle and streamline classes, ViewController2D maps field
 * coordinates to the screen, and ColorMap bakes the lookup texture the grid mesh samples.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

import seltar.unzipit.UnZipIt;

/**
 * Extends PApplet so Processing calls settings once, setup once and then draw every frame. The
 * fields below are shared by those calls and by the inner classes, which are non-static and so
 * reach the sketch's drawing methods directly.
 */
public class demo extends PApplet {

  /**********************************************************************************
   * DECLARATION
   */
  
  // --- Declare VolumeRendering
  VolumeRenderer volren;
  
  // what part of the demo is allready setup?
  boolean start_movement_1;
  /**
   * Each of these flags starts false and is set true in the first frame its one-time step runs, so
   * that step does not repeat on later frames of the same time range.
   */
  boolean start_movement_2;
  boolean start_movement_3;
  boolean set_sampling_1;
  boolean go_to_skull_1;
  boolean go_to_skull_2;
  boolean new_transfer_fct_1;
  boolean set_composite_mode_1;
  boolean init_mic;
  boolean init_noel;
  boolean init_anna;
  boolean init_particles;
  boolean logo_done;
  boolean setZoom;
  boolean red_skull_fadein;

  /**
   * Holds the millis() value from the first regisseur call, which also starts the music; draw
   * subtracts it so frame counts from playback start rather than from sketch launch.
   */
  int bootuptime;
  int time;
  int frame;
  /**
   * Virtual pointer position in screen pixels that regisseur moves each frame and converts into
   * begin/move coordinates for the renderer.
   */
  float imouseX;
  float imouseY;
  int framerate;
  boolean init;

  /**
   * Current renderer sample step. regisseur raises it during the horizontal pass and sets it again
   * at each dataset or composite change.
   */
  float sampling;
  float maxsampling;

  int particleStrokeColor;
  float particleStrokewidth;
  
  int NoelsStrokeColor;
  int AnnasStrokeColor;
  int MicsStrokeColor; 
 
  // --------------------------- VARIABLES FOR VISUALISATION OF VECTORFIELDS ---------------------------
  // Audio
  AudioPlayer       player;
  Minim             minim;

  // Zip
  UnZipIt       z;

  // Vector fields
  RegularGrid       rg;
  BoundingBox       bb;
  ColorMap          cm;
  ViewController2D  vc;

  ArrayList<PVector> critP;
  ArrayList<PVector> linesBtwSattles;

  Streamlines       sl;
  Streamlines20     sl20;
  Streamlines30     sl30;

  Particles StreakLine1;
  Particles Particle1;
  Particles Particle2;
  Particles Anna;
  Particles Noel;
  Particles Mic;

  // Visualization options
  boolean drawGrid        = false;
  boolean drawHedgehog    = false;
  boolean drawParticles   = false;
  boolean drawStreamlines = false;
  boolean drawLine        = false;
  boolean drawCrit        = false;
  boolean drawStreamlines20 = false;
  boolean drawline = false;
  boolean drawFont = false;

  // Images
  PImage img_evoke;
  PImage img_kuss;
  PImage img_art;
  PImage img_code;
  PImage img_music;
  PImage img_roentgen;
  PImage img_anna;
  PImage img_noel;
  PImage img_mic;
  
  PImage img_slogan1;
  PImage img_slogan2;
  PImage img_spacer;
  PImage img_title;

  /**
   * Shrink factor for the img_kuss overlay, lowered by 0.05 per frame while it is above 0.15.
   */
  float scaleFactor;
  int transparency;
  int code_trans;
  int art_trans;
  int music_trans;
  int roentgen_trans;
  int slogan_trans;
  int evoke_trans;
  int spacer_trans;
  int title_trans;

  // Bindata
  byte[] raw_bonsai;
  /**
   * Raw volume bytes that regisseur swaps into volren.data at 76 seconds.
   */
  byte[] raw_skull;
  
  /*************************************************************************************
   * SETUP
   */
  public void settings() {

    // Fullscreen
    size(displayWidth, displayHeight, OPENGL);

    // Set antialiasing for renderer
    smooth(8);
  }

  /**
   * Order matters here. The package z must exist before any image, byte or vector-field load,
   * because RegularGrid reads its file through z. rg must exist before the view controller and the
   * streamline and particle objects that take its bounds or its field.
   */
  public void setup() {

    // Init some booleans
    start_movement_1 = false;
    start_movement_2 = false;
    start_movement_3 = false;
    set_sampling_1 = false;
    go_to_skull_1 = false;
    go_to_skull_2 = false;
    new_transfer_fct_1 = false;
    set_composite_mode_1 = false;
    init_mic = false;
    init_noel = false;
    init_anna = false;
    init_particles = false;
    setZoom = false;
    red_skull_fadein = false;
    init = true;

    // Load package
    z = new UnZipIt(dataPath("")+"/data.0mod4", this);

    // Load images
    img_spacer    = z.loadImage("blend.png");
    // Every asset comes from the single package opened above through its loadImage and loadBytes
    // methods.
    img_evoke     = z.loadImage("evoke_big.png");
    img_kuss      = z.loadImage("kuesschen.png");
    img_art       = z.loadImage("art.png");
    img_code      = z.loadImage("code.png");
    img_music     = z.loadImage("music.png");
    img_roentgen  = z.loadImage("roentgen.png");
    img_anna      = z.loadImage("name_a.png");
    img_noel      = z.loadImage("name_b.png");
    img_mic       = z.loadImage("name_c.png");
    
    img_slogan1   = z.loadImage("slogan_1.png");
    img_slogan2   = z.loadImage("slogan_2.png");
    img_title     = z.loadImage("title.png");
    
    // Load datasets
    raw_bonsai    = z.loadBytes("bonsai.raw");
    raw_skull     = z.loadBytes("skull.raw");
    
    // Init starting values
    scaleFactor  = 1;
    transparency = 0;
    
    // Overlay alpha counters: 255 means the overlay starts opaque and fades out, 0 means it starts
    // hidden and fades in. title_trans starts at 1 because draw handles the title only while that
    // value is above zero.
    code_trans   = 255;
    art_trans    = 255;
    music_trans  = 255;
    roentgen_trans = 0;
    slogan_trans = 255;
    evoke_trans  = 0;
    spacer_trans = 0;
    title_trans  = 1;
        

    
    NoelsStrokeColor = color(0xff6CAEEE);
    AnnasStrokeColor  = color(0xffEC0085);
    MicsStrokeColor  = color(0xff66CCCC);


    
    // Motion init
    framerate    = 30;
    // framerate is the nominal rate used by every timing comparison. Because frame is derived from
    // the clock, a slower real rendering rate skips frame numbers instead of stretching the
    // timeline.
    frame        = 0;
    frameRate(framerate);

    // Sampling
    sampling     = 0.005f;
    maxsampling  = 0.005f;

    // Volume renderer
    volren = new VolumeRenderer(this, z);
    // The renderer starts on the bonsai dataset with transfer-function mode 4 and composite mode
    // 0; regisseur overwrites most of these fields at fixed times.
    volren.data = raw_bonsai;
    volren.lightEnabled = true;
    volren.lightAmbient = 0.5f;
    volren.lightDiffuse = 0.5f;
    volren.lightSpecular = 0.6f;
    volren.lightExponent = 10;
    volren.tfCenter = 0.3f;
    volren.tfWidth = 0.1f;
    volren.tfDensity = 0.3f;
    volren.tfMode = 4;
    volren.tfColor1 = color(38, 213, 240);
    volren.tfColor2 = color(0, 0, 0);
    volren.sampleStep = sampling;
    volren.compositeMode = 0;
    volren.volSpacing = 1.0f;

    // Load music
    minim = new Minim(this);
    // Loaded here but played only in the first regisseur call, which also resets bootuptime, so
    // picture and audio share one start time.
    player = minim.loadFile("artist-track.mp3", 2048);


    // --- Initial Environment Setup

    // Set Texturemode to normalized coordinates
    textureMode(NORMAL);
    // With textureMode NORMAL, RegularGrid.draw can pass magnitude/vmax straight through as a 0..1
    // texture coordinate into the colormap texture.
    hint(DISABLE_DEPTH_TEST);

    // Load vectorflowfield
    rg = new RegularGrid("boussinesq.vf");

    // Initialize viewcontoller
    vc = new ViewController2D(rg.getBounds());

    // Load colormap
    selectNextColorMap();

    // Initial the streamlines
    final PVector rake = rg.getBounds().centerPoint();
    sl = new Streamlines(rg);
    sl.setRakePosition(rake);
    sl.compute();

    // Initial the 20 streamlines
    sl20 = new Streamlines20(rg);
    sl20.setRakePosition(rake);
    sl20.compute();

    // Initial the streamline
    sl30 = new Streamlines30(rg);
    sl30.setRakePosition(rake);
    sl30.compute(false);  

    // Particles 
    StreakLine1 = new Particles(rg);
    // Each Particles object starts with 10000 null slots, so one of its init methods must run
    // before step or draw touches it.
    Particle1 = new Particles(rg);
    Particle2  = new Particles(rg);
    Noel = new Particles(rg);
    Mic = new Particles(rg);
    Anna = new Particles(rg);
    

    // Critical Points
    critP = new ArrayList<PVector>();

    bootuptime = 0;

    noCursor();
  }

 
  /*************************************************************************************
   * DRAW
   */
  public void draw() {

    // Converts the time elapsed since playback started into a frame index at the nominal rate,
    // clamped to at least 1; the trailing term is multiplied by zero. Example at 30 fps: 2.5 s
    // after bootuptime gives floor(2500/1000*30) = 75.
    frame = max(floor((float)(millis()-bootuptime)/1000*framerate+0*(153*framerate-1)), 1);
    // Volume-rendering part of the timeline, up to floor(153.2*30) = 4596 at 30 fps. regisseur
    // runs before volren.draw so that this frame's camera and transfer-function changes are
    // applied.
    if (frame <= floor(153.2f*framerate)) {

      // ---  visualize Direction
      regisseur(frame);
      background(0);

      // Title fade. From 5 s the alpha gains 255/(3*framerate) per frame, an integer division
      // giving 2 at 30 fps, until it reaches 255. After 12 s it loses 2 per frame, and once it is
      // 0 or below the whole block stops running.
      if ( (frame >= 5*framerate) && (title_trans > 0) ) {

        if ( (frame < 12*framerate) && (title_trans < 255) ) {
          tint(255, title_trans);
          title_trans += ( 255/(3*framerate) );
        }

        if ( (frame >= 12*framerate) && (title_trans > 0) ) {
          tint(255, title_trans);
          title_trans -= ( 255/(3*framerate) );
        }

        imageMode(CORNER);
        image(img_title, 0, height/2.5f);
      }

      volren.draw();
    }

    // Vector-field part. The grid mesh and particles are drawn inside the view transform;
    // VektorRegisseurSeed runs after popMatrix because it draws images and reads back screen
    // pixels in window coordinates.
    if (frame > floor(153.2f*framerate) && frame < 400*framerate) {

      background(0);
      pushMatrix();
      vc.applyView();

      // ----------- Boussinesque ------------
      rg.draw(cm);
      VektorRegisseur(frame);
      popMatrix();
    
      VektorRegisseurSeed(frame);
    }


    // Spacer 1
    if ( (frame >= 75*framerate) && ( frame <= floor(76.5f*framerate) ) ) {

      // The spacer overlay gains 510/framerate alpha (17 at 30 fps) per frame for half a second,
      // holds at 255 for half a second, then ramps down. These overlays run after the
      // mode-specific drawing, so they sit on top.
      if ( (frame < 75.5f*framerate) ) {
        spacer_trans += ( 510/framerate );
      }
      else if ( ( (frame >= 75.5f*framerate) && (frame < 76*framerate) ) ) {
        spacer_trans = 255;
      }
      else {
        spacer_trans -= ( 510/framerate );
      }
      tint(255, spacer_trans);
      imageMode(CENTER);
      image(img_spacer, width/2, height/2, width, height);
    }    

    // Here tint is set after the image call, so the rising roentgen_trans takes effect on the next
    // image drawn rather than on this one.
    if ( ( frame > floor(76.5f*framerate) ) && ( frame <= 77*framerate ) ) {

      imageMode(CORNER);
      image(img_roentgen, 0, 0, width, height);

      tint(255, roentgen_trans);
      roentgen_trans += ( 510/framerate ); 
    }

    if ( (frame >= 77*framerate) && (!new_transfer_fct_1) ) {
      roentgen_trans = 255;
      tint( 255, 255 );
    }

    if ( ( frame >= 77*framerate ) && ( frame < 115*framerate ) ) {
      imageMode(CORNER);
      image(img_roentgen, 0, 0, width, height);
    }    

    // regisseur decrements the same roentgen_trans counter by the same amount during this second,
    // so each frame lowers it by 16 at 30 fps.
    if ( (frame >= 114*framerate) && (frame < 115*framerate) ) {
      imageMode(CORNER);
      image(img_roentgen, 0, 0, width, height);

      tint(255, roentgen_trans);
      roentgen_trans -= ( 255/framerate );
    }

    // Resets tint so that a fading alpha from above does not carry into the overlays below; from
    // 115 s on, each overlay sets its own tint.
    if ( frame < 115*framerate ) {
      tint(255, 255);
    }

    // Programmer Text
    if ( (frame >= 201*framerate) && (frame < 206*framerate) ) {

      // Three caption images, each shown for about one second in turn at fixed offsets from the
      // window center. Each counter is set back to 255 right after its decrement, so every caption
      // draws at full alpha.
      imageMode(CENTER);

      if ( (frame >= 202*framerate) && (frame <= 203*framerate) ) {

        tint(255, code_trans);
        code_trans -= (255/(1*framerate));
        code_trans=255;
        image(img_code, width/2-100, height/2-290 );
      }
      if ( (frame >= 203*framerate) && (frame <= 204*framerate) ) {
        tint(255, art_trans);
        art_trans -= (255/(1*framerate));
        art_trans=255;
        image(img_art, width/2+30, height/2-55 );
      }
      if ( (frame >= 204*framerate) && (frame <= 205*framerate) ) {
        tint(255, music_trans);
        music_trans -= (255/(1*framerate));
        music_trans=255;
        image(img_music, width/2-145, height/2+167 );
      }
    }

    // Slogan
    if ( (frame >= 213*framerate) && (frame < 231*framerate) ) {
      imageMode(CENTER);
      tint(255, 255);
      image(img_slogan1, width/2, height/7);
      image(img_slogan2, width/2, height*4/5);
    }
    
    // The slogan fades out at 17 alpha per frame at 30 fps and reaches 0 after 15 frames.
    if ( (frame >= 231*framerate) && (frame < 233*framerate) ) {
      imageMode(CENTER);
      tint(255, slogan_trans);
      slogan_trans -= (510/framerate);
      image(img_slogan1, width/2, height/7);
      image(img_slogan2, width/2, height*4/5);
    }

    // evoke
    if ( (frame >= 216*framerate) && (frame <= 300*framerate) ) {

      // The logo fades in by 255/(4*framerate), an integer 2 at 30 fps, so it reaches 255 after
      // 128 frames, about 4.3 s. logo_done then keeps it opaque until 300 s.
      if (img_evoke != null) {
        imageMode(CENTER);
        if (!logo_done) {
          tint(255, evoke_trans);
          evoke_trans += (255/(4*framerate));
          if (evoke_trans >= 255) {
            logo_done = true;
          }
        }
        else {
          tint(255, 255 );
        }
        image(img_evoke, width/2, 238);
      }
      else {
        println("Evoke is Null");
      }
    }

    // Kuesschen
    if ( ( frame >= 228*framerate ) && ( frame < 231*framerate ) ) { 

      if (img_kuss != null) {
        imageMode(CENTER);
        // scale affects everything drawn after it in this frame. The position arguments are
        // divided by scaleFactor, so the image stays anchored at screen point (width/2+280,
        // height/2-200) while only its size shrinks. Example: at scaleFactor 0.5, x =
        // (width/2+280)/0.5, which the scale brings back to width/2+280.
        scale(scaleFactor);

        if ( frame < (228.5f)*framerate ) {
          tint(255, transparency);
          transparency += ( 510/framerate );
        }
        if ( (frame >=228.5f*framerate) && (frame < 230*framerate ) ) {
          transparency = 255;
          tint(255, transparency);
        }

        if (frame > 230*framerate ) {
          tint(255, transparency);
          transparency -= ( 255/framerate );
        } 

        image(img_kuss, ( width/2+280 )/scaleFactor, ( height/2-200 )/scaleFactor, img_kuss.width*1.5f, img_kuss.height*1.5f  );
        // Starting from 1, it takes 17 steps of 0.05 to get down to about 0.15; after that the
        // factor stays put.
        if (scaleFactor > 0.15f) {
          scaleFactor -= 0.05f;
        }
      }
      else {
        println("Kuss is Null");
      }
    }

    // Fade out
    if ( frame >= (235*framerate) ) {

      // Final fade to the spacer image. It relies on imageMode CENTER still being set by the logo
      // block, which runs in the same frames. spacer_trans rises by 2 per frame at 30 fps, and the
      // sketch exits once it reaches 255.
      tint(255, spacer_trans);
      image(img_spacer, width/2, height/2, width, height);
      spacer_trans += (255/(4*framerate));
      if (spacer_trans >= 255) {
        exit();
      }
    }
  }

////////////////////////////////////////////////
  public float uberpoly(float x) {
    // Sixth-degree polynomial in x, which returns 0 at x = 0. regisseur uses it to pulse the
    // second transfer-function color, passing x modulo 2.4 and clamping negative results to zero.
    return -5.49246f*x+51.9456f*pow(x, 2)-117.627f*pow(x, 3)+109.485f*pow(x, 4)-45.0473f*pow(x, 5)+6.77404f*pow(x, 6);
  }

  /**
   * Drives the volume renderer by time. Each phase sets the virtual pointer and converts it with
   * mx = imouseX/windowmax - 1 and my = 1 - imouseY/windowmax. It then calls begin, move and end
   * on the renderer, and flags make each phase's setup run once. Example on a 1920x1080 display:
   * pointer (960, 540) gives mx = -0.5 and my = 0.71875.
   */
  public void regisseur( int frame ) {

    // constants / helper
    float windowmax = max(width, height);
    float mx = (imouseX/windowmax)-1.0f;
    float my = 1.0f - (imouseY/windowmax);     
    // Per-frame step scale: 20/30 ≈ 0.667 at 30 fps, so a 5.0*acceleration step moves the pointer
    // about 3.33 pixels per frame.
    float acceleration = 20.0f/framerate;

    // Zoom
    if ( (frame >= 1) && (!start_movement_1) ) {
      // First call only: centers the pointer, opens a mode-2 interaction and starts the audio.
      // Resetting bootuptime here restarts the clock in draw, so frame drops back to 1 on the next
      // call.
      imouseX = displayWidth/2;
      imouseY = displayHeight/2;
      mx = (imouseX/windowmax)-1.0f;
      my = 1.0f - (imouseY/windowmax);
      volren.begin(2, mx, my);
      player.play();
      bootuptime = millis();
      start_movement_1 = true;
    }

    if ( frame < floor(19*framerate) ) {

      // Exact float comparison: the pointer wraps to the top and the interaction restarts only if
      // imouseY lands precisely on displayHeight.
      if ( imouseY == displayHeight ) {
        imouseY = 1;
        mx=( imouseX/windowmax)-1.0f;
        my=1.0f-( imouseY/windowmax);
        volren.end();
        volren.begin(2, mx, my);
      }
      // Raises density by 0.2 spread over 18 seconds' worth of frames, about 0.00037 per frame at
      // 30 fps.
      volren.tfDensity += 0.2f/(18*framerate);
      imouseY += 5.0f*acceleration;
      mx=( imouseX/windowmax)-1.0f;
      my=1.0f-( imouseY/windowmax);
      volren.move(mx, my);
    }

    // horizontal (Peak Up Front)
    if ( (frame >= 19*floor(framerate) ) && (!start_movement_2) ) {
      // At 19 s the first interaction is closed before density is reset and a mode-1 interaction
      // begins at the bottom center.
      volren.end();      
      volren.tfDensity = 0.5f;
      imouseX = displayWidth/2.0f;
      imouseY = displayHeight;
      mx=( imouseX/windowmax)-1.0f;
      my=1.0f-( imouseY/windowmax);
      volren.begin(1, mx, my);
      start_movement_2 = true;
    }

    if ( (frame > 19*floor(framerate) ) && (frame < 39*floor(framerate) ) ) {
      // Density oscillates with a sine of the frame index. At 30 fps the argument grows by
      // acceleration*PI/35 = 2π/105 per frame, so one period lasts 105 frames, or 3.5 s.
      volren.tfDensity += sin(frame * acceleration * PI/35) * 0.005f;

      if ( imouseX == 0 ) {
        imouseX = displayWidth/2;
        mx=( imouseX/windowmax)-1.0f;
        my=1.0f-( imouseY/windowmax);
        volren.end();
        volren.begin(1, mx, my);
      }
      // The pointer moves left by 3*acceleration per frame. If it reaches exactly 0, it jumps back
      // to the center and the interaction restarts.
      imouseX -=3.0f * acceleration;
      mx=( imouseX/windowmax)-1.0f;
      my=1.0f-( imouseY/windowmax);
      volren.move(mx, my);
    }


    // Horizontal
    if ( frame >= 39*floor(framerate) && (!start_movement_3) ) {
      // Reuses the mx and my computed at the top of this call from the pointer that the previous
      // phase left behind.
      volren.end();
      volren.tfDensity = 0.5f;
      volren.begin(2, mx, my);
      start_movement_3 = true;
    }

    if (frame > 39*floor(framerate) && frame < 76*floor(framerate) ) {
      // The second transfer color follows uberpoly over a 2.4-second cycle, clamped at zero and
      // scaled per channel by 28, 57 and 87.
      volren.tfColor2 = color( abs(max(uberpoly((float)frame/framerate % 2.4f), 0)*28), abs(max(uberpoly((float)frame/framerate % 2.4f), 0)*57), abs(max(uberpoly((float)frame/framerate % 2.4f), 0)*87));
      if ( imouseY == displayHeight ) {
        imouseY = 1;
        mx=( imouseX/windowmax)-1.0f;
        my=1.0f-( imouseY/windowmax);
        volren.end();
        volren.begin(2, mx, my);
      }
      
      imouseY += 5.0f*acceleration;
      mx=( imouseX/windowmax)-1.0f;
      my=1.0f-( imouseY/windowmax);
      volren.move(mx, my);
      // Adds 0.005 per frame until the step is at least 0.0209: 0.005, 0.010, 0.015, 0.020, then
      // 0.025, where it stops. The coarser step is therefore reached within four frames.
      if ( sampling < 0.0209f ) {
        sampling += 0.005f;
      }
      volren.sampleStep = sampling;
    }

    // sampling
    if ( (frame >= 57 * floor(framerate) ) && (!set_sampling_1) ) {      
      // At 57 s, density is set once, replacing the value set at 39 s.
      volren.tfDensity = 0.65f;
      set_sampling_1 = true;
    }
    
    // Skull
    if ( (frame >= 76*floor(framerate) ) && (!go_to_skull_1) ) {
      // At 76 s the dataset switches. The interaction is closed first, then composite mode,
      // sampling and data change, and home() is called on the renderer.
      volren.end();    
      volren.tfColor1 = color(0,0,0);
      volren.compositeMode = 1;         
      sampling = 0.005f;
      volren.sampleStep = sampling;
      volren.data = raw_skull;
      volren.home();
      go_to_skull_1 = true;
      
    }
    
    if ( (frame > floor(76.5f*framerate) ) && (frame <= 77*floor(framerate) ) ) {
      // Fades the second color toward (173, 217, 255) over half a second. Each frame adds each
      // target channel divided by 0.5*framerate, for example 173/15 ≈ 11.53 red per frame at 30
      // fps.
      volren.tfColor2 = color(red(volren.tfColor2)+ 173/(0.5f*framerate), green(volren.tfColor2)+ 217/(0.5f*framerate), blue(volren.tfColor2)+ 255/(0.5f*framerate));
    }
    
    // Installs the skull-phase transfer function exactly once, also pinning the color that the
    // ramp above was approaching.
    if ( (frame >= 77*framerate) && (!new_transfer_fct_1) ) {
      volren.tfColor1 = color(0,0,0);
      volren.tfColor2 = color( 173, 217, 255 );
      volren.tfCenter = 0.24f;
      volren.tfWidth = 0.15f;
      volren.tfDensity = 5.0f;
      volren.tfMode = 3;
      new_transfer_fct_1=true;
    }
    
    // Each frame restarts the pointer at the bottom center and does a single short begin-move-end.
    // Even frames use mode 2 and move up 2*acceleration; odd frames use mode 1 and move up
    // 5*acceleration. The pointer therefore does not drift from one frame to the next.
    if ( (frame >= 77*framerate) && (frame < 115*framerate) ) {

      imouseX = displayWidth/2;
      imouseY = displayHeight; 
      mx=( imouseX/windowmax)-1.0f;
      my=1.0f-( imouseY/windowmax);
      if (frame % 2 == 0) {
        volren.begin(2, mx, my);
        imouseY -= 2.0f*acceleration;        
        mx=( imouseX/windowmax)-1.0f;
        my=1.0f-( imouseY/windowmax);
        volren.move(mx, my);
        volren.end();
      }
      if (frame % 2 == 1) {
        volren.begin(1, mx, my);
        imouseY -= 5.0f*acceleration;        
        mx=( imouseX/windowmax)-1.0f;
        my=1.0f-( imouseY/windowmax);
        volren.move(mx, my);
        volren.end();
      }

      imageMode(CORNER);
      image(img_roentgen, 0, 0);
    }

    if ( (frame >= 114*floor(framerate) ) && (frame < 115*floor(framerate) ) ) {

      // Decrease brightness
     volren.tfColor2 = color(red(volren.tfColor2)- 173/framerate, green(volren.tfColor2)- 217/framerate, blue(volren.tfColor2)- 255/framerate);
      // Dims the second color by integer steps of 173/framerate, 217/framerate and 255/framerate
      // (5, 7 and 8 at 30 fps) and turns specular light off for the fade.
      volren.lightSpecular= 0.0f;

      imageMode(CORNER);
      image(img_roentgen, 0, 0);

      tint(255, roentgen_trans);
      roentgen_trans -= (255/framerate);
    }

    // At 115 s, composite mode returns to 0 with a step of 0.009, and the second color is cleared
    // to black.
    if ( (frame >= 115*framerate) && (!set_composite_mode_1) ) {
      volren.compositeMode = 0;      
      sampling = 0.009f;
      volren.sampleStep = sampling;
      set_composite_mode_1 = true;
      volren.tfColor2 = color(0,0,0);
    } 
    
    // During the first second after 115 s, red ramps by 128/framerate (an integer 4 at 30 fps) and
    // specular light by 0.02 per frame.
    if ( (frame >= 115 * floor(framerate) ) && (frame < 116 * floor(framerate) ) ) {
      
      volren.tfColor2 = color(red(volren.tfColor2)+128/framerate, 0, 0);

      volren.lightSpecular= volren.lightSpecular+ (0.6f/framerate);
    }

    // One-time set of red (128, 0, 0) and specular 0.6. It runs in the first frame at 115 s, right
    // after the ramp above in the same call.
    if ( (frame >= 115 * floor(framerate) ) && ( ! red_skull_fadein) ) {
      volren.tfColor2 = color(128, 0, 0);
      volren.lightSpecular = 0.6f;
      red_skull_fadein=true;
    }
    
    // Same alternating single-step pattern as the 77–115 s phase, but starting from the
    // bottom-left corner. Even frames move up 1.5*acceleration in mode 2; odd frames move right
    // 5*acceleration in mode 1.
    if ( frame >= (115*floor(framerate) ) && (frame < floor(153.2f*framerate) ) ) {
      imouseX = 1;
      imouseY = displayHeight;

      mx=( imouseX/windowmax)-1.0f;
      my=1.0f-( imouseY/windowmax);

      if (frame % 2 == 0) {
        volren.begin(2, mx, my);
        imouseY -= 1.5f*acceleration;        
        mx=( imouseX/windowmax)-1.0f;
        my=1.0f-( imouseY/windowmax);
        volren.move(mx, my);
        volren.end();
      }
      if (frame % 2 == 1) {
        volren.begin(1, mx, my);
        imouseX += 5.0f*acceleration;        
        mx=( imouseX/windowmax)-1.0f;
        my=1.0f-( imouseY/windowmax);
        volren.move(mx, my);
        volren.end();
      }

    }
  }


//*************************************************************************************** 
  public void VektorRegisseurSeed(int frame) {
    // Converts each name image into particle seeds once, staggered at 201, 201.5 and 202 s. Each
    // call draws its image on screen and samples the drawn pixels, so it must run outside the view
    // transform.
    if (  (frame >= (201*framerate)) && (!init_anna) ) {
      Anna.getFontPixel(img_anna, width/2-200, floor(height/2.75f));
      init_anna = true;
    }
    // This set uses the variant capped at 8200 particles; the other two are capped at 2300.
    if (  (frame >= (201.5f*framerate)) && (!init_noel) ) {
      Noel.getFontPixel_noel(img_noel, width/2-50, height/2);
      init_noel = true;
    }
    if (  (frame >= (202*framerate)) && (!init_mic) ) {
      Mic.getFontPixel(img_mic, width/2-400, floor(height/2+height/8));
      init_mic = true;   
    }
  }



  /*************************************************************************************
   * VEKTOR REGISSEUR
   * 
   * Handles all visualisation variations of the vectorfield
   */
  public void VektorRegisseur( int frame ) {

    // First frame of the vector phase: fixes zoom and center, seeds a 500-particle streakline at
    // (0.52, 0.29), and sets up two 6000-particle rakes, all in field coordinates.
    if ( ( frame >= floor(153.2f*framerate)+1 ) && ( !init_particles ) ) {

      // Move to the end
      vc.setZoom(1600);
      vc.setCenter(0.5f, 0.4f);
 
      StreakLine1.initStreakline(0.52f, 0.29f, 500);

      Particle1.setRakePosition(new PVector(0.450f, 1.145f, 0));
      Particle2.setRakePosition(new PVector(0.580f, 1.145f, 0));
      Particle1.initialize();
      Particle2.initialize();

      init_particles = true;
    } // end if




    // The streakline releases one more particle per frame, so with 500 particles at 30 fps all are
    // moving after about 16.7 s.
    if ( (frame > floor(153.2f* framerate)) && (frame < 201 *framerate) ) {
      //Aufruf vom streaklines

      stroke(0xff9CCAFF);
      strokeWeight(4);
      StreakLine1.advanceStreakline();
      StreakLine1.draw();
      
    }










    // Scroll amounts are screen pixels per frame, divided by the zoom inside scroll. At zoom 1600,
    // 0.9 moves ymid by about 0.00056 field units per frame.
    if ( (frame > 159*framerate) && (frame < 163*framerate) ) {     
      vc.scroll( 0.0f, 0.9f );
    }

    if ((frame > 163*framerate) && (frame < 181*framerate) ) {
      vc.scroll( 0.0f, 1.7f );
    }

    // Scroll so Particle visualizatiom fill the screen
    if ((frame > 173*framerate) && (frame <= 181*framerate) ) {
      // This range overlaps the 163–181 s scroll, so the view moves 1.7 + 0.9 = 2.6 pixels per
      // frame here. The two rakes advance and draw from 173 s.
      vc.scroll( 0.0f, 0.9f );
      stroke(0xffFFC000);
      strokeWeight(2);

      //Particles for "Tutorial"
      Particle1.step();
      Particle1.draw_particles();
      
      Particle2.step();
      Particle2.draw_particles();
      
      }
      

    // Streaklines run again
    if ( (frame > 181*framerate) && (frame < 199*framerate) ) {

      // The streakline and the rakes keep advancing together until 199 s. Stroke settings are set
      // before each set because draw_particles changes the stroke per point.
      stroke(0xff9CCAFF);
      strokeWeight(4);
      StreakLine1.advanceStreakline();
      StreakLine1.draw();
      
      stroke(0xFFFFC000);
      strokeWeight(2);
      //Particles for "Tutorial"
      Particle1.step();
      Particle1.draw_particles();

      Particle2.step();
      Particle2.draw_particles();
    }


    // Keep on scrolling
    if ((frame > 187*framerate) && (frame < 199*framerate) ) {
      vc.scroll( 0.0f, -1.8f );
    }

        // Smooth zoom out/ in
    if ((frame > 199*framerate) && (frame < 202*framerate) && (vc.getZoom() > 862.2526f)) {
      // Each frame multiplies zoom by 0.993. From 1600 it takes about 88 frames to drop below
      // 862.2526, which fits the three-second window at 30 fps, and the check keeps it from going
      // further.
      vc.zoom( -0.7f );
    }
    
    // Snaps zoom to the target at 202 s in case the gradual zoom had not quite reached it.
    if ((frame >= 202*framerate) && ( setZoom==false) ){
      vc.setZoom(862.2526f);
      setZoom = true;
    }

    // The name sets appear one per second and are drawn in place at first; from 205 s all three
    // are advected by the field every frame.
    if ((frame > 202*framerate) && (frame <= 203*framerate) ) {

      strokeWeight(2);
      stroke(AnnasStrokeColor);
      Anna.draw_anna();

      

    }
    if ((frame > 203*framerate) && (frame <= 204*framerate) ) {

      strokeWeight(2);
      stroke(NoelsStrokeColor);
      Noel.draw();    

      strokeWeight(2);
      stroke(AnnasStrokeColor);
      Anna.draw_anna();

    }
    if ((frame > 204*framerate) && (frame <= 205*framerate) ) {
      strokeWeight(2);
      stroke(NoelsStrokeColor);
      Noel.draw(); 

      strokeWeight(2);
      stroke(MicsStrokeColor);
      Mic.draw();

      strokeWeight(2);
      stroke(AnnasStrokeColor);
      Anna.draw_anna();
    }
    if ((frame > 205*framerate) && (frame < 400*framerate) ) {

      Mic.step();
      Anna.step();
      Noel.step();
      strokeWeight(2);
      stroke(NoelsStrokeColor);
      Noel.draw(); 

      strokeWeight(2);
      stroke(MicsStrokeColor);
      Mic.draw();

      strokeWeight(2);
      stroke(AnnasStrokeColor);
      Anna.draw_anna();
    }
  } // end VektorRegisseur




  /**************************************************************************************
   * INTERACTION OPERATIONS
   **************************************************************************************/

  String[] colormapFiles = {"colormaps/grayscale.cm", "colormaps/hot.cm", "colormaps/rainbow.cm", "colormaps/hotcold.cm"} ;
  /**
   * Starts at -1 so the first selectNextColorMap call picks index 0. Field initializers run before
   * setup, so the array is ready when setup calls it.
   */
  int currentColorMap = -1;

  public void selectNextColorMap() {
    // Cycles through the four entries, wrapping from index 3 back to 0.
    currentColorMap = (currentColorMap + 1) % colormapFiles.length;
    cm = new ColorMap(colormapFiles[currentColorMap]);
  }


  /**************************************************************************************
   * HELPER CLASSES
   **************************************************************************************/
  
  class BoundingBox {
    /**
     * The extremes start inverted, so the first add sets both the minimum and the maximum of each
     * axis.
     */
    float xmin = Float.MAX_VALUE;
    float xmax = -Float.MAX_VALUE;  
    float ymin = Float.MAX_VALUE;
    float ymax = -Float.MAX_VALUE;

    public void add(float x, float y) {
      if (x > xmax)
        xmax = x;
      if (x < xmin)
        xmin = x;
      if (y > ymax)
        ymax = y;
      if (y < ymin)
        ymin = y;
    }

    public PVector centerPoint() {
      // Only meaningful after at least one add; before that the sums involve ±Float.MAX_VALUE.
      return new PVector( (xmin + xmax)/2, (ymin + ymax)/2 );
    }

    public PVector randomPoint() {
      return new PVector( random(xmin, xmax), random(ymin, ymax) );
    }
  }


  /**
   * Piecewise-linear color map defined by ascending stop positions and colors, baked into a 256x1
   * texture that RegularGrid.draw copies into its mesh texture.
   */
  class ColorMap {
    float[] positions;
    int[] colors;  
    PImage tex;
    
    ColorMap(String filename) {    
      tex = new PImage(256, 1, RGB);
      
      updateFromFile(filename);
    }  
  
    /**
     * Builds three fixed stops, regardless of filename: black at 0 and at 0.05, and (99, 2, 224)
     * at 1. It then resamples them into the texture.
     */
    public void updateFromFile(String filename) {    
      positions = new float[3];
      colors = new int[3];
      
      positions[0] = 0;
      colors[0] = color(0, 0 ,0);

      positions[1] = 0.05f;
      colors[1] = color(0, 0, 0);

      positions[2] = 1;
      colors[2] = color(99, 2, 224);      
    
      // Update texture
      PImage tex = texture();
      for (int i = 0; i < 256; i++) {
        // Samples at texel centers, (i+0.5)/256, so texel 0 reads x ≈ 0.00195 and texel 255 reads
        // x ≈ 0.998.
        tex.pixels[i] = interpolate((i + 0.5f)/256);
      }
      tex.updatePixels();
    }
    
    /**
     * Returns the color at x by finding the first stop whose position is not below x and blending
     * linearly with the stop before it. An x at or below the first stop returns colors[0], and an
     * x past the last stop returns the last color. Positions must be ascending.
     */
    public int interpolate(float x) {
      // find the correct interval with binary search
      int k = 0;
      // Lower-bound search, worked for stops {0, 0.05, 1} and x = 0.5. First half = 1 and
      // positions[1] < 0.5, so k = 2 and len = 1. Then positions[2] >= 0.5, so len = 0, leaving k
      // = 2.
      for (int len = positions.length; len > 0; ) {
        int half = len/2;
        if (positions[k + half] < x) { 
          k += half + 1;
          len -= half + 1;
        }
        else {
          len = half;
        }
      }
      
      if (k == 0) {
        return colors[0];
      }
      else if (k == positions.length) {
        return colors[k-1];
      }
      else {
        // Fraction within the interval: for x = 0.5, t = (0.5-0.05)/(1-0.05) ≈ 0.474, between
        // colors[1] and colors[2].
        float t = (x - positions[k-1])/(positions[k] - positions[k-1]);
        return lerpColor(colors[k-1], colors[k], t);
      }    
    }
    
    public PImage texture() {
      return tex;
    }
  }




  /**
   * Point set advected through the field with explicit Euler steps. pos holds current positions in
   * field coordinates, and vek holds the before/after pair of each point from the latest advance.
   */
  class Particles {
    PVector[] pos;

    PVector rake;
    RegularGrid rg;

    PVector[] vek;


    Particles(RegularGrid rg) {
      this.rg = rg;
      // Array of null slots; initStreakline, initialize or a getFontPixel method replaces it.
      pos = new PVector[10000];
      setRakePosition( new PVector(0.5f,0.5f) );
    }

    public void setRakePosition(PVector rake){
      this.rake = rake;
    }

    /**
     * Random point in a disk of radius 0.05 around the rake. Folding a uniform value on [0,2] at 1
     * gives a uniform radius on [0,1], so points cluster toward the center. Example: dist 1.4
     * folds to 0.6 and scales to 0.03.
     */
    public PVector getRandomRakePoint() {
      float r0    = random(0, 2.0f*PI);
      float dist  = random(0.0f, 2.0f);

      if (dist >1) {
        dist = 2-dist;
      }
      dist *= 0.05f;    

      return new PVector(rake.x + dist*cos(r0), rake.y + dist*sin(r0));
    }  
  

    // advance point in time
    public PVector advance(PVector point, float dt) {
      // Keeps point.z, which advanceStreakline uses as its released flag. Outside the
      // interpolation area the velocity is zero, so such points stay put.
      PVector v = rg.interpolate(point);
      return new PVector( point.x + dt*v.x, point.y + dt*v.y, point.z );
    }

    /**
     * Same as getFontPixel, but capped at 8200 particles instead of 2300.
     */
    public void getFontPixel_noel(PImage noel, int xpos, int ypos){

      // Only drawn pixels exactly equal to this color become particles; any other value, including
      // blended edge pixels, is ignored.
      int noelColor = color(0,1,0);
      int picturewidth = floor(noel.width*2);
      int pictureheight = floor(noel.height*(0.75f));
      
      // Pixelbild in Anzahl automatisch und maximal 8200 Teilchen wandeln
      imageMode(CORNER);
      // Draws the image at twice its width and three quarters of its height into the current
      // frame, so that get() can read it back.
      image(noel, xpos, ypos, picturewidth, pictureheight);
      
      pos = new PVector[min(picturewidth*pictureheight,8200)];
      int count = 0;

      for ( int i = xpos; i < xpos + picturewidth; i++){
        for ( int j = ypos; j < ypos + pictureheight; j++) {
          // The outer loop runs over columns, so when the cap is reached the leftmost matching
          // pixels are the ones kept.
          if (get(i,j) == noelColor){
            if (count < pos.length){
              // Maps a screen pixel to field coordinates: x = i/displayWidth and y = 2 -
              // 2j/displayHeight - 0.23. Example with displayHeight 1080 and j = 540: y = 2 - 1 -
              // 0.23 = 0.77.
              pos[count] = new PVector( (float) i / displayWidth, 2 - (float) (2*j) / displayHeight-.230f, 0 );
              count += 1;  
            }
          }
        }
      }

      // Unused slots are parked at (-1.3, 2), outside the grid, where interpolate returns zero, so
      // they never move.
      for (int i = count; i < pos.length; i++){
        pos[i] = new PVector(-1.3f, 2.f);
      }
    }

    /**
     * Turns marker-colored pixels of a name image into at most 2300 particle positions. It draws
     * into the current frame, so callers must run it in screen space.
     */
    public void getFontPixel(PImage img_name, int xpos, int ypos) {

      int annaColor = color(0,1,0);
      int picturewidth = floor(img_name.width*2);
      int pictureheight = floor(img_name.height*(0.75f));

      imageMode(CORNER);
      image(img_name, xpos, ypos, picturewidth, pictureheight);

      pos = new PVector[min(picturewidth*pictureheight,2300)];
      int count = 0;

      for ( int i = xpos; i < xpos + picturewidth; i++) {
        for ( int j = ypos; j < ypos + pictureheight; j++) {
          if (get(i, j) == (annaColor)) {            
            
            if ( count < pos.length ) {
              pos[count] = new PVector( (float) i / displayWidth,  2 - (float) (2*j) / displayHeight-.230f , 0 );
              count = count + 1;
              
            }
          }
        }
      }
      for (int i = count; i < pos.length; i++) {
        pos[i] = new PVector(-1.3f, 2.f);
      }
    }

    /**
     * Releases one particle per call. Every released particle (z == 1) advances; the first
     * unreleased one advances and gets z = 1; the rest stay at the seed with identical
     * before/after entries in vek. It relies on released particles forming a prefix of pos.
     */
    public void advanceStreakline(){
      vek = new PVector[pos.length*2];

      int i = 0;
      // Stops at the first particle whose z is not 1.
      while(  (i < pos.length) && ( pos[i].z == 1.f )  ) {
        vek[2*i] = pos[i];
        pos[i] = advance(pos[i], 0.004f);
        vek[2*i+1] = pos[i];
        ++i;
      }
      
      // Once every particle is released, i already equals pos.length and this step is skipped.
      if( i<pos.length ) {
        vek[2*i] = pos[i];
        pos[i] = advance(pos[i], 0.004f);
        vek[2*i+1] = pos[i];
        pos[i].z = 1.f;
        ++i;
      }      
      
      for(int j = i; j < pos.length; j++ ) {
        vek[2*j]   = pos[j];
        vek[2*j+1] = pos[j];
      }  
    }


    /**
     * All particles start at the same seed with z = 0, meaning not yet released.
     */
    public void initStreakline(float x_init, float y_init, int number) {
      pos = new PVector[number];
      for (int i = 0; i < pos.length; i++) {
        pos[i] = new PVector(x_init, y_init, 0.0f);      
      }
    }


    /**
     * Every branch allocates 6000 points. With drawLine they form a horizontal line from x = 0 at
     * the pointer's field y, spaced 0.0001 apart; otherwise they are random points near the rake.
     */
    public void initialize(){
      if(drawLine)
      pos = new PVector[6000];
      else if(drawFont)
      pos = new PVector[6000];
      else 
      pos = new PVector[6000];
  
      if(drawLine){
        // mousePosition returns a new vector, so setting x here does not affect the view.
        pos[0] = vc.mousePosition();
        pos[0].x = 0.0f;
        for( int i = 1; i < pos.length; i++ ){
          pos[i] = new PVector( pos[i-1].x+0.0001f, pos[0].y, 0.0f);
        }
      }
      else{
        for (int i = 0; i < pos.length; i++) {
        pos[i] = getRandomRakePoint();
        }
      }
    }
    
    public void SEKS(int min_spawn){
    }

    // update particles
    public void step() {
      // Advances every point by dt 0.005 each call, unlike advanceStreakline, which releases
      // points one at a time.
      vek = new PVector[pos.length*2];
      for (int i = 0; i < pos.length; i++) {
        vek[2*i] = pos[i];
        pos[i] = advance(pos[i], 0.005f);        
        vek[2*i+1] = pos[i];
      }
    }

  
    // draw particles
    public void draw() {
      beginShape(POINTS);
      for ( int i = 0; i < pos.length; i++) {
          vertex(pos[i].x, pos[i].y);
      }
      endShape();
    }
    
    /**
     * Draws every point with a randomly chosen stroke. floor(random(1,5)) yields 1 to 4, and the
     * pre-decrement turns it into 0 to 3 before the comparisons.
     */
    public void draw_anna(){
      beginShape(POINTS);
      for ( int i = 0; i < pos.length; i++) {
        int color = floor(random(1,5));
           
          if(1 == --color){
            stroke( 255, 255, 255 );
          } 
           else if(2 == color){
            stroke( 230, 0, 115 );
          }
           else if(3 == color){
            stroke(236, 0, 132 );
           } 
           else if(4 == color){
            stroke( 255,128,255 );
           }
           else if(color == 0){
            stroke( 255, 153, 154 );
           }
               vertex(pos[i].x, pos[i].y);
      } 
      endShape();
    }

    /**
     * Cycles five stroke colors by index modulo 5, so neighbouring particles alternate colors.
     */
    public void draw_particles(){
      beginShape(POINTS);
      for ( int i = 0; i < pos.length; i++) {
        if(1 == i%5){
            stroke(0xffFF882F);
          }
           else if(2 == i%5){
            stroke(0xffFFC000 );
          }
           else if(3 == i%5){
            stroke(0xffFFD800 );
           }
           else if(4 == i%5){
            stroke(0xffFFF479 );
           }
           else if(i%5 == 0){
            stroke( 0xffFF6427);
           }
        vertex(pos[i].x, pos[i].y);
      } 
      endShape();
    }
  }// end class Particles




  /**********************************************************************************
   * DEFINITION of CLASS REGULAR GRID
   * 
   * read, process and visualize regular grid vector fields
   */
  class RegularGrid {
    /**
     * Node counts and spacing; node (i, j) sits at (i*dx, j*dy).
     */
    int nx,ny;
    float dx,dy;
    /**
     * Largest node magnitude, used to normalize magnitudes into 0..1 texture coordinates.
     */
    float vmax;
    
    /**
     * Row-major node vectors: node (i, j) is v[i + j*nx].
     */
    PVector[] v;
    PShape fillShape, lineShape;    // shape objects for plot
    PImage fillTex;
    
    
    /**
     * Parses a whitespace-separated file: nx, ny, dx, dy, then nx*ny vectors of three numbers
     * each, in row-major order. Too few tokens throws ArrayIndexOutOfBoundsException. It also
     * creates the sketch-level linesBtwSattles list that criticalCells fills.
     */
    RegularGrid(String filename) {
      linesBtwSattles = new ArrayList<PVector>();
      // Newlines are turned into spaces so that one splitTokens call covers the whole file.
      String buffer = join(split(z.loadString(filename),"\n")," ");
      String[] tokens = splitTokens(buffer," ");
      int index = 0;

      // Read header
      nx = parseInt(tokens[index++]);
      ny = parseInt(tokens[index++]);
      dx = parseFloat(tokens[index++]);
      dy = parseFloat(tokens[index++]);
      
      println("nx: " + nx + "\nny: " + ny + "\ndx: " + dx + "\ndy: " + dy);

      // Read data
      int grid_size = nx*ny;

      assert(grid_size == nx*ny);
      
      v = new PVector[grid_size];

      vmax = 0;    
      for (int i = 0; i < grid_size; i++) {
        v[i] = new PVector( parseFloat(tokens[index++]), parseFloat(tokens[index++]), parseFloat(tokens[index++]));
        if ( v[i].mag() > vmax ) {
                vmax = v[i].mag();
        }
        
      }
        
    }
    
    
    public BoundingBox getBounds() {
      BoundingBox bb = new BoundingBox();
      // Bounds run from the origin to (nx*dx, ny*dy), one spacing beyond the last node at
      // ((nx-1)*dx, (ny-1)*dy).
      bb.add(0,0);
      bb.add(nx*dx, ny*dy);
    
      return bb;
    }
    
    
    /**
     * Draws the field as textured quads colored by magnitude through the colormap. The mesh is
     * built once, and each call copies the colormap texture into the mesh texture so that a
     * changed colormap shows up.
     */
    public void draw(ColorMap cm) {
      PImage tex = cm.texture();
      
      if (fillShape == null) {
        fillTex = createImage(1, 1, RGB);

        fillShape = createShape();
        fillShape.beginShape(QUADS);
        fillShape.noStroke();
        fillShape.texture(fillTex);
        
        for (int j=0; j<ny-1; j++) {      
          for (int i=0; i<nx-1; i++) {
            // Texture u is magnitude/vmax, in 0..1 under textureMode NORMAL; v is 0 because the
            // colormap texture is one pixel high.
            fillShape.vertex( (i+0)*dx, (j+0)*dy, v[i+0+(j+0)*nx].mag()/vmax, 0);
            fillShape.vertex( (i+1)*dx, (j+0)*dy, v[i+1+(j+0)*nx].mag()/vmax, 0);
            fillShape.vertex( (i+1)*dx, (j+1)*dy, v[i+1+(j+1)*nx].mag()/vmax, 0);
            fillShape.vertex( (i+0)*dx, (j+1)*dy, v[i+0+(j+1)*nx].mag()/vmax, 0);             
          }
        }
        
        fillShape.endShape();
      }
      
      // update texture of shape
      tex.loadPixels();    
      // fillTex starts as 1x1 and is resized on the first call to the colormap's 256x1, so the
      // pixel copy below has matching lengths.
      if ( tex.width != fillTex.width || tex.height != fillTex.height )
        fillTex.resize(tex.width, tex.height);
        
      for (int i = 0; i < tex.pixels.length; i++) {
        fillTex.pixels[i] = tex.pixels[i];
      }
      fillTex.updatePixels();
      shape(fillShape, 0, 0);
    }
    
    

    /* bilinear interpolation of the vector field at p,
       zero outside of the grid
     */
    public PVector interpolate(PVector p) {

      // Points in or beyond the last row or column of nodes return zero, so particles that leave
      // the sampled area stop.
      if (p.x < 0 || p.y < 0 || p.x >= dx*(nx-1) || p.y >= dy*(ny-1) ) {
        return new PVector(0,0);
      }
      
      // Cell indices, for example with dx = 0.1 and p.x = 0.25: i = 2, x0 = 0.2 and later u = 0.5.
      int i = floor(p.x/dx);
      int j = floor(p.y/dy);

      float x0 = i*dx;
      float y0 = j*dy;

      if (i >= (nx-1) || j >= (ny-1)) {
        return new PVector(0,0);
      }
            
      // The corner vectors are read before the local float v below shadows the node array v.
      PVector p00 = v[i + nx*(j+0)];
      PVector p10 = v[i + 1 + nx*(j+0)];
      PVector p01 = v[i + nx*(j+1)];
      PVector p11 = v[i + 1 + nx*(j+1)];
      float u = (p.x - x0)/dx;
      float v = (p.y - y0)/dy;
  
      // Interpolates along x on the bottom and top cell edges, then blends those two results along
      // y.
      float r1 = (1-u)*p00.x + u*p10.x;
      float r2 = (1-u)*p00.y + u*p10.y;
      float r3 = (1-u)*p01.x + u*p11.x;
      float r4 = (1-u)*p01.y + u*p11.y;

      return new PVector( (1-v)*r1 + v*r3,  (1-v)*r2 + v*r4 );
    }

/**
 * For each cell whose four node vectors are all nonzero, looks for a zero of the bilinear
 * interpolant by Newton iteration from the cell center. A zero that lies inside the cell is
 * classified from the Jacobian eigenvalues and returned as (x, y, class). Cells are scanned column
 * by column.
 */
public ArrayList<PVector> criticalCells() {
    ArrayList<PVector> result = new ArrayList<PVector>();
    PVector lineBegin = new PVector(0,0);
    PVector lineEnd = new PVector(0,0);
    // Each call replaces the shared linesBtwSattles content. For each point whose eigenvalues are
    // real with opposite signs, it appends two eigenvector directions, the position and the
    // eigenvalue pair.
    linesBtwSattles.clear();
    
    for (int i=0; i<nx-1; i++) {
      for (int j=0; j<ny-1; j++) {        
        PVector p00 = getNode(i,j);
        PVector p10 = getNode(i+1,j);
        PVector p01 = getNode(i,j+1);
        PVector p11 = getNode(i+1,j+1);

        if (p00.magSq() == 0.0f || p10.magSq() == 0.f || p01.magSq() == 0.f || p11.magSq() == 0.0f) {          
          continue;
        }
      
        // Local coordinates in [0,1]^2, starting at the cell center.
        PVector u = new PVector(0.5f, 0.5f, 0);
        PVector f = interpolateInCell(u.x, u.y, p00, p10, p01, p11);         
        int done = 1;
        int iter = 0;
        int max_iter = 500;
        // Jacobian of the last Newton step, also used for the classification
        float x11 = 0, x12 = 0, x21 = 0, x22 = 0;
        
        while (true) {          
          // Partial derivatives of the bilinear interpolant at the current u: x11 = dfx/du, x12 =
          // dfx/dv, x21 = dfy/du and x22 = dfy/dv.
          x11 = ((1 - u.y)*(p10.x - p00.x) + u.y*(p11.x - p01.x));
          x12 = ((1 - u.x)*(p01.x - p00.x) + u.x*(p11.x - p10.x));
          x21 = ((1 - u.y)*(p10.y - p00.y) + u.y*(p11.y - p01.y));
          x22 = ((1 - u.x)*(p01.y - p00.y) + u.x*(p11.y - p10.y));        
          float d = x11*x22 - x12*x21;          

          // Jacobian is singular
          if (d == 0) {
            done = 0;
            break;
          }          

          // Newton step u -= J^-1 f, with J^-1 = (1/d)[[x22, -x12], [-x21, x11]].
          u.set (u.x - (x22*f.x - x12*f.y)/d, 
                 u.y - (x11*f.y - x21*f.x)/d, 
                 0.f);
            
          f = interpolateInCell(u.x, u.y, p00, p10, p01, p11);
          iter++;
          
          // Stops once |f|^2 <= 1e-5, that is |f| below about 0.0032, or after 500 steps.
          if (f.magSq() <= 0.00001f || iter >= max_iter) {            
            break;
          }
        }
        
        // A cell is rejected if the Jacobian was singular, the iteration hit the limit, or the
        // zero lies outside the cell.
        if (done == 0 || iter >= max_iter || u.x < 0.f || u.x > 1.f || u.y < 0.f || u.y >1.f) {
          continue;
        }
        
        // Classify critical points by the eigenvalues of the Jacobian
        float eig = 4;
        
        // Trace and determinant of the Jacobian from the last Newton step, which was evaluated
        // before the final update. The eigenvalues are s/2 ± sqrt(s^2/4 - d).
        float s = x11 + x22;
        float d = x11*x22 - x12*x21;
        
        boolean imag = false;      
        
        // A negative discriminant means complex eigenvalues. The root of its absolute value is
        // still taken, so eig1 and eig2 then hold s/2 plus and minus the imaginary part.
        if ((s*s/4 - d) < 0)
          imag = true;
          
        float eig1 = s/2.f + sqrt( abs(s*s/4 - d) );
        float eig2 = s/2.f - sqrt( abs(s*s/4 - d) );

        // for seperatrices and pos/neg parts
        // Seperating Lines form there
        if (eig1 * eig2 < 0 && (imag == false)) {
          // The eigenvector of [[x11, x12], [x21, x22]] for eigenvalue λ is (λ - x22, x21) when
          // x21 is nonzero, otherwise (x12, λ - x11). With both off-diagonal entries zero, the
          // axis (1, 0) is used for both.
          if (x21 != 0) {
            lineBegin.x = eig1 - x22;
            lineBegin.y = x21;
            lineEnd.x = eig2 - x22;
            lineEnd.y = x21;
          }
          else if (x12 != 0 && x21 == 0) {
            lineBegin.x = x12;
            lineBegin.y = eig1 - x11;
            lineEnd.x = x12;
            lineEnd.y = eig2 - x11;
          }
          else if (x12 == 0 && x21 == 0) {
            lineBegin.x = 1;
            lineBegin.y = 0;
            lineEnd.x = 1;
            lineEnd.y = 0;
          }
          linesBtwSattles.add(lineBegin);
          linesBtwSattles.add(lineEnd);
          linesBtwSattles.add( new PVector( (i + u.x)*dx, (j + u.y)*dy ) );
          linesBtwSattles.add( new PVector( eig1, eig2) );
        }        
        // for critical Points
        if (imag) {
          // Class codes stored in z: 0 for real eigenvalues of opposite sign, 1 for both real and
          // positive or for complex with eig1 > 0, 2 for both real and negative, 3 for complex
          // with eig1 == 0, and 4 otherwise.
          if (eig1 > 0)
            eig = 1;
          if (eig1 == 0) {          
            eig = 3;
          }        
        } 
        else {
          if (eig1 * eig2 < 0)
            eig = 0;    
          if (eig1 < 0 && eig2 < 0)
            eig = 2;
          if (eig1 > 0 && eig2 > 0)
            eig = 1;  
        }

        // collect critical points
        result.add( new PVector((i + u.x)*dx, (j + u.y)*dy, eig) );              
      }
    }
    return result;
  }


 /**
  * Newton search started from pos plus half a cell, with c1 and c2 used both as interpolation
  * parameters and as the point range-checked against the cell. Once abs(max(u - c1, v - c2)) falls
  * below 0.001, it returns the point if it lies in [x0, x0+dx] x [y0, y0+dy] and null otherwise.
  * It also returns null after 5000 iterations.
  */
 public PVector findCritical(PVector p00, PVector p10, PVector p01, PVector p11, PVector pos) {
  float x0 = pos.x;
  float y0 = pos.y;
  float c1 = x0 + dx/2;
  float c2 = y0 + dy/2;
  float t = 0.001f;
  int i_max = 5000;

  /*==Iteration==*/
  for( int i=1; i<=i_max; i++) {

    float u = c1;
    float v = c2;
    float f1 = (1 - v) * ( (1-u)*p00.x + u*p10.x) + v*((1-u)*p01.x + u*p11.x);
    float f2 = (1 - v) * ( (1-u)*p00.y + u*p10.y) + v*((1-u)*p01.y + u*p11.y);

    // Derivatives of f1 and f2 with respect to u and v: j11 = df1/du, j12 = df2/du, j21 = df1/dv
    // and j22 = df2/dv.
    float j11 = (v - 1)*p00.x + (1-v)*p10.x - v*p01.x + v*p11.x;
    float j12 = (v - 1)*p00.y + (1-v)*p10.y - v*p01.y + v*p11.y;
    float j21 = (u - 1)*p00.x - u*p10.x + (1-u)*p01.x + u*p11.x;
    float j22 = (u - 1)*p00.y - u*p10.y + (1-u)*p01.y + u*p11.y;

    // Jinv * f 
    float J11 = ( 1 / ( j11*j22 - j21*j12) ) * j22;
    // Together with J11, these are the entries of the inverse of [[j11, j21], [j12, j22]]. A zero
    // determinant makes them infinite or NaN under float division.
    float J12 = ( 1 / ( j11*j22 - j21*j12) ) * -j21;
    float J21 = ( 1 / ( j11*j22 - j21*j12) ) * -j12;
    float J22 = ( 1 / ( j11*j22 - j21*j12) ) * j11;   


    // update
    u = c1 - (J11*f1 + J12*f2);
    v = c2 - (J21*f1 + J22*f2);
    
    if( (abs( max( u - c1, v - c2) ) < t) ) {
      if( ( u <= x0 + dx ) && ( u >= x0 ) && ( v <= y0 + dy ) && ( v >= y0 ) ) {
        return new PVector(u, v);

      }
      println("out of cell");
      return null; 
    }
      c1 = u;
      c2 = v;
    }
    // NO zeros found
    return null;
   
  }



    /**
     * Row-major lookup: with nx = 3, node (1, 2) is v[7]. Out-of-range indices fail only through
     * the array bounds.
     */
    public final PVector getNode(int i, int j) {
      return v[i + j*nx];    
    }  
    
    /**
     * Bilinear blend of four corner vectors at local (x, y) in [0,1]^2: (0, 0) returns p00 and (1,
     * 0) returns p10.
     */
    public final PVector interpolateInCell(float x, float y, PVector p00, PVector p10, PVector p01, PVector p11) {   
      return PVector.add( PVector.mult( PVector.add(PVector.mult(p00, 1 - x), PVector.mult(p10, x)), (1 - y)),
                          PVector.mult( PVector.add(PVector.mult(p01, 1 - x), PVector.mult(p11, x)), y) );
    }
    
  }// End class RegularGrid






  /**
   * Precomputes 200 streamlines into one grouped PShape by Euler integration from random seeds
   * near the rake; draw only replays the stored shape.
   */
  class Streamlines {

    RegularGrid rg;    
    PVector rake;
    PShape shape;

    Streamlines(RegularGrid rg) {
      this.rg = rg;
    }


    public void setRakePosition(PVector rake){
      this.rake = rake;
    }

    /**
     * Same folded-uniform radius as in Particles, but within a disk of radius 0.1.
     */
    public PVector getRandomSeedPoint() {
      float r0    = random(0, 2.0f*PI);
      float dist  = random(0.0f, 2.0f);

      if (dist >1) {
        dist = 2-dist;
      }
      dist *= 0.1f;    

      return new PVector(rake.x + dist*cos(r0), rake.y + dist*sin(r0));
    }  
  

    // advance point in time
    public PVector advance(PVector point, float dt) {
      PVector v = rg.interpolate(point);
      return new PVector( point.x + dt*v.x, point.y + dt*v.y );
    }


    public void compute() {
      shape = createShape(GROUP);

      // create 200 random streamlines
      for (int i = 0; i < 200; i++) {
        PShape line = createShape();      
        line.beginShape( LINE_STRIP );
        // Each line gets a random blue component of 128–255 on a fixed grey base.
        line.stroke(128, 128, 128 + (int) random(0, 128) ); 
        line.strokeWeight(1.5f);

        PVector p = getRandomSeedPoint();
        // A fixed 5000 steps of dt 0.02 per line. A line that leaves the interpolation area keeps
        // adding the same vertex, because the velocity there is zero.
        for (int j = 0; j < 5000; j++) {     
          line.vertex(p.x, p.y);
          p = advance(p, 0.02f);
        }    

        line.endShape();
        shape.addChild(line);      
      }          
    }


    public void draw() {
      shape(shape);
    }
  }// End class Streamlines
  
 // ----------------------------------------------
  class Streamlines30 {

    /**
     * Builds a single streamline seeded exactly at the rake, integrated forward or backward in
     * time.
     */
    RegularGrid rg;    
    PVector rake;
    PShape shape;

    Streamlines30(RegularGrid rg) {
      this.rg = rg;
    }


    public void setRakePosition(PVector rake){
      this.rake = rake;
    }

    /**
     * Returns the rake object itself; advance always builds new vectors, so the rake is never
     * modified.
     */
    public PVector getRandomSeedPoint() {
      return this.rake;
    }  
  

    // advance point in time
    public PVector advance(PVector point, float dt, boolean rueckwaerts) {
      PVector v = rg.interpolate(point);
      PVector result;
      // Backward integration subtracts the velocity, tracing where the line came from.
      if( rueckwaerts) {      
        result = new PVector( point.x - dt*v.x, point.y - dt*v.y, 0 );
      }
      else {
      result = new PVector( point.x + dt*v.x, point.y + dt*v.y, 0 );
      }
      return result;
    }

    public void compute( boolean rueckwaerts ) {
      shape = createShape(GROUP);

      // create a single streamline from the rake
      for (int i = 0; i < 1; i++) {
        PShape line = createShape();      
        line.beginShape( LINE_STRIP );
        line.strokeWeight(2.0f);

        PVector p = getRandomSeedPoint();
        for (int j = 0; j < 5000; j++) {     
          line.vertex(p.x, p.y);
          p = advance(p, 0.02f, rueckwaerts);
        }    

        line.endShape();
        shape.addChild(line);      
      }          
    }


    public void draw() {
      shape(shape);
    }
  }
  
  
    /**
     * Builds 50 short lines of 100 steps each, seeded within radius 0.01 of the rake.
     */
    class Streamlines20 {

    RegularGrid rg;    
    PVector rake;
    PShape shape;

    Streamlines20(RegularGrid rg) {
      this.rg = rg;
    }


    public void setRakePosition(PVector rake){
      this.rake = rake;
    }

    public PVector getRandomSeedPoint() {
      float r0    = random(0, 2.0f*PI);
      float dist  = random(0.0f, 2.0f);

      if (dist >1) {
        dist = 2-dist;
      }
      // The folded radius is scaled to at most 0.01, much tighter than the 0.1 used by
      // Streamlines.
      dist *= 0.01f;    

      return new PVector(rake.x + dist*cos(r0), rake.y + dist*sin(r0));
    }  
  

    // advance point in time
    public PVector advance(PVector point, float dt) {
      PVector v = rg.interpolate(point);
      return new PVector( point.x + dt*v.x, point.y + dt*v.y, 0 );
    }


    public void compute() {
      shape = createShape(GROUP);

      // create 50 random streamlines
      for (int i = 0; i < 50; i++) {
        PShape line = createShape();      
        line.beginShape( LINE_STRIP );
        line.strokeWeight(1.5f);

        PVector p = getRandomSeedPoint();
        for (int j = 0; j < 100; j++) {     
          line.vertex(p.x, p.y);
          p = advance(p, 0.02f);
        }    

        line.endShape();
        shape.addChild(line);      
      }          
    }


    public void draw() {
      shape(shape);
    }
  }// End class Streamlines20






  /******************************************************
   * CLASS ViewController2D
   *******************************************************/
  ////////////////////////////////////////////////////////////////////////////// 
  class ViewController2D {
    /**
     * View center in field coordinates and zoom in pixels per field unit.
     */
    float xmid; 
    float ymid;
    float zoom;
    
    ViewController2D() {
      this.xmid = 0;
      this.ymid = 0;
      this.zoom = 1.0f;
    }

    ViewController2D(BoundingBox bb) {
      reset(bb);
    }        


    public void reset(BoundingBox bb) {
      // Fits the box to 95% of the window along the tighter axis. Example: a 1x1 box on 1920x1080
      // gives zoom 0.95*1080 = 1026.
      zoom = 0.95f * min( width/(bb.xmax - bb.xmin), height/(bb.ymax - bb.ymin) ); 
      xmid = (bb.xmax + bb.xmin)/2;
      ymid = (bb.ymax + bb.ymin)/2;    
    }
    
    
    public void applyView() {
      translate( width/2, height/2);
      // The negative y scale flips the field so that y grows upward; z is scaled by 1/zoom^2.
      scale(zoom, -zoom, 1/(zoom*zoom));
      translate(-xmid, -ymid);
    }

    
    /**
     * A left drag pans by the pointer delta converted to field units; a right drag zooms by 1% per
     * pixel of vertical motion.
     */
    public void mouseDragged() {
      int dx = mouseX - pmouseX;
      int dy = mouseY - pmouseY;
        
      if (mouseButton == LEFT) {
        xmid -= dx/zoom;
        ymid += dy/zoom;
      }
      else if (mouseButton == RIGHT) {
        zoom *= (1 + 0.01f*dy);
      }    
    }
    
    public void setCenter(float x, float y) {
      xmid = x;
      ymid = y;
    }
    
    /**
     * Pans by screen pixels; dividing by zoom converts them to field units, so the same dy moves
     * the view less at higher zoom.
     */
    public void scroll(float dx, float dy) {
      xmid -= dx / zoom;
      ymid += dy / zoom;
    }

    /**
     * Relative zoom: dz = -0.7 multiplies zoom by 0.993.
     */
    public void zoom( float dz ) {
      zoom *= ( 1 + 0.01f*dz );
    }

    public void setZoom( float z){
      zoom = z;
    } 

    public float getZoom(){
      return zoom;    
    }

    /**
     * Inverse of applyView for the pointer: the screen offset from the window center divided by
     * zoom, with y flipped.
     */
    public PVector mousePosition() {      
      return new PVector( xmid + (mouseX - width/2)/zoom, 
                          ymid - (mouseY - height/2)/zoom );
    }
    
  } // End class ViewController2D




  /**
   * Launches the sketch full-screen and appends any command-line arguments after the fixed
   * options.
   */
  public static void main(String args[]) {
    String[] params = {
      "--full-screen", "--bgcolor=#666666", "--hide-stop", "demo"
    };
    
    if (args != null) {
      PApplet.main(concat(params, args));
    } else {
      PApplet.main(params);
    }
  }

} // End class demo
