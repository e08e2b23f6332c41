package com.jalvabex.dashboard;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent=0x7f010000;

    public static int accent_warn=0x7f010001;

    public static int amber=0x7f010002;

    public static int bg=0x7f010003;

    public static int gauge_dial=0x7f010004;

    public static int ok_green=0x7f010005;

    public static int panel=0x7f010006;

    public static int panel_glass=0x7f010007;

    public static int text_primary=0x7f010008;

    public static int text_secondary=0x7f010009;

    public static int tile_ghost=0x7f01000a;

    public static int tile_press=0x7f01000b;

    public static int tile_stroke=0x7f01000c;

    public static int tile_stroke_hi=0x7f01000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int alert_scrim=0x7f020000;

    public static int center_window=0x7f020001;

    public static int chip_bg=0x7f020002;

    public static int field_bg=0x7f020003;

    public static int ic_dropdown_arrow=0x7f020004;

    public static int ic_launcher_foreground=0x7f020005;

    public static int ic_tile_adapter=0x7f020006;

    public static int ic_tile_battery=0x7f020007;

    public static int ic_tile_demo=0x7f020008;

    public static int ic_tile_evap=0x7f020009;

    public static int ic_tile_gauge=0x7f02000a;

    public static int ic_tile_graph=0x7f02000b;

    public static int ic_tile_o2=0x7f02000c;

    public static int ic_tile_readiness=0x7f02000d;

    public static int ic_tile_register=0x7f02000e;

    public static int ic_tile_scan=0x7f02000f;

    public static int ic_tile_settings=0x7f020010;

    public static int ic_tile_stats=0x7f020011;

    public static int menu_tile_bg=0x7f020012;

    public static int menu_tile_primary_bg=0x7f020013;

    public static int nav_btn_bg=0x7f020014;

    public static int pill_bg=0x7f020015;

    public static int retro_center=0x7f020016;

    public static int slot_empty_bg=0x7f020017;

    public static int spinner_bg=0x7f020018;

    public static int stats_panel_bg=0x7f020019;

    public static int tile_bg=0x7f02001a;

    public static int tron_box=0x7f02001b;

    public static int tron_readout_box=0x7f02001c;
  }

  public static final class id {
    private id() {}

    public static int adapterStatus=0x7f030000;

    public static int alertCoolant=0x7f030001;

    public static int alertOverRev=0x7f030002;

    public static int alertOverlay=0x7f030003;

    public static int alertTitle=0x7f030004;

    public static int alertValue=0x7f030005;

    public static int alertVoltLow=0x7f030006;

    public static int appVersion=0x7f030007;

    public static int autoStart=0x7f030008;

    public static int bClock=0x7f030009;

    public static int bCoolant=0x7f03000a;

    public static int bDial=0x7f03000b;

    public static int bFuel=0x7f03000c;

    public static int bIntake=0x7f03000d;

    public static int bLoad=0x7f03000e;

    public static int bMaxRpm=0x7f03000f;

    public static int bMaxSpeed=0x7f030010;

    public static int bSpeedCenter=0x7f030011;

    public static int bThrottle=0x7f030012;

    public static int bTrip=0x7f030013;

    public static int bVolt=0x7f030014;

    public static int backButton=0x7f030015;

    public static int bandRpm=0x7f030016;

    public static int bandSpeed=0x7f030017;

    public static int battAdjust=0x7f030018;

    public static int batteryRoot=0x7f030019;

    public static int batteryStatus=0x7f03001a;

    public static int batteryVerdict=0x7f03001b;

    public static int cMaxRpm=0x7f03001c;

    public static int cMaxRpmLabel=0x7f03001d;

    public static int cMaxSpeed=0x7f03001e;

    public static int cMaxSpeedLabel=0x7f03001f;

    public static int cRedline=0x7f030020;

    public static int cRedlineLabel=0x7f030021;

    public static int cTrip=0x7f030022;

    public static int cTripLabel=0x7f030023;

    public static int carMake=0x7f030024;

    public static int carModel=0x7f030025;

    public static int carSubtitle=0x7f030026;

    public static int carVariant=0x7f030027;

    public static int carYear=0x7f030028;

    public static int chart0=0x7f030029;

    public static int chart1=0x7f03002a;

    public static int chart2=0x7f03002b;

    public static int chart3=0x7f03002c;

    public static int chartGrid=0x7f03002d;

    public static int chipLabel=0x7f03002e;

    public static int chipUnit=0x7f03002f;

    public static int chipValue=0x7f030030;

    public static int clearButton=0x7f030031;

    public static int clockClassic=0x7f030032;

    public static int clockText=0x7f030033;

    public static int codeList=0x7f030034;

    public static int codesEmpty=0x7f030035;

    public static int codesHeading=0x7f030036;

    public static int colsMinus=0x7f030037;

    public static int colsPlus=0x7f030038;

    public static int colsValue=0x7f030039;

    public static int combineButton=0x7f03003a;

    public static int combinedChart=0x7f03003b;

    public static int connectHint=0x7f03003c;

    public static int csBoxLeft=0x7f03003d;

    public static int csBoxRight=0x7f03003e;

    public static int csFuelDial=0x7f03003f;

    public static int csLamp1=0x7f030040;

    public static int csLamp2=0x7f030041;

    public static int csLamp3=0x7f030042;

    public static int csLamp4=0x7f030043;

    public static int csLamp5=0x7f030044;

    public static int csLamp6=0x7f030045;

    public static int csOdo=0x7f030046;

    public static int csPanel=0x7f030047;

    public static int csRoot=0x7f030048;

    public static int csRpmLabel=0x7f030049;

    public static int csRpmValue=0x7f03004a;

    public static int csSpeedDial=0x7f03004b;

    public static int csTempDial=0x7f03004c;

    public static int dIntake=0x7f03004d;

    public static int dThrottle=0x7f03004e;

    public static int dashRoot=0x7f03004f;

    public static int deleteButton=0x7f030050;

    public static int designContainer=0x7f030051;

    public static int deviceList=0x7f030052;

    public static int deviceProfile=0x7f030053;

    public static int digRpm=0x7f030054;

    public static int digSpeed=0x7f030055;

    public static int dtcCode=0x7f030056;

    public static int dtcDescription=0x7f030057;

    public static int dtcKind=0x7f030058;

    public static int eArc=0x7f030059;

    public static int eChip1=0x7f03005a;

    public static int eChip2=0x7f03005b;

    public static int eChip3=0x7f03005c;

    public static int eChip4=0x7f03005d;

    public static int eMax=0x7f03005e;

    public static int eTrip=0x7f03005f;

    public static int editLayoutButton=0x7f030060;

    public static int emptyText=0x7f030061;

    public static int engineLitres=0x7f030062;

    public static int fuelAdjust=0x7f030063;

    public static int graphRoot=0x7f030064;

    public static int graphStatus=0x7f030065;

    public static int hCar=0x7f030066;

    public static int hChip1=0x7f030067;

    public static int hChip2=0x7f030068;

    public static int hChip3=0x7f030069;

    public static int hChip4=0x7f03006a;

    public static int hClock=0x7f03006b;

    public static int hCoolant=0x7f03006c;

    public static int hDate=0x7f03006d;

    public static int hFuel=0x7f03006e;

    public static int hLeftFrame=0x7f03006f;

    public static int hLoad=0x7f030070;

    public static int hMax=0x7f030071;

    public static int hMaxLabel=0x7f030072;

    public static int hRightFrame=0x7f030073;

    public static int hRpm=0x7f030074;

    public static int hRule=0x7f030075;

    public static int hSpeed=0x7f030076;

    public static int hTrip=0x7f030077;

    public static int hTripLabel=0x7f030078;

    public static int hVolt=0x7f030079;

    public static int homeRoot=0x7f03007a;

    public static int infoRows=0x7f03007b;

    public static int jdmToyota=0x7f03007c;

    public static int layoutName=0x7f03007d;

    public static int lbClock=0x7f03007e;

    public static int lbDate=0x7f03007f;

    public static int lbFuelDial=0x7f030080;

    public static int lbLamp1=0x7f030081;

    public static int lbLamp2=0x7f030082;

    public static int lbLamp3=0x7f030083;

    public static int lbLamp4=0x7f030084;

    public static int lbLamp5=0x7f030085;

    public static int lbLamp6=0x7f030086;

    public static int lbMini1=0x7f030087;

    public static int lbMini2=0x7f030088;

    public static int lbMini3=0x7f030089;

    public static int lbMini4=0x7f03008a;

    public static int lbMini5=0x7f03008b;

    public static int lbPanel=0x7f03008c;

    public static int lbRoot=0x7f03008d;

    public static int lbRpmBand=0x7f03008e;

    public static int lbRpmLabel=0x7f03008f;

    public static int lbRpmUnit=0x7f030090;

    public static int lbRpmValue=0x7f030091;

    public static int lbSpeedAlt=0x7f030092;

    public static int lbSpeedBand=0x7f030093;

    public static int lbSpeedUnit=0x7f030094;

    public static int lbSpeedValue=0x7f030095;

    public static int liveDataNote=0x7f030096;

    public static int logoAlpha=0x7f030097;

    public static int manualVinButton=0x7f030098;

    public static int mdAmbient=0x7f030099;

    public static int mdAux=0x7f03009a;

    public static int mdAuxBottom=0x7f03009b;

    public static int mdAuxTop=0x7f03009c;

    public static int mdBox1=0x7f03009d;

    public static int mdBox2=0x7f03009e;

    public static int mdClock=0x7f03009f;

    public static int mdFuelArc=0x7f0300a0;

    public static int mdLamp1=0x7f0300a1;

    public static int mdLamp2=0x7f0300a2;

    public static int mdLamp3=0x7f0300a3;

    public static int mdLamp4=0x7f0300a4;

    public static int mdLamp5=0x7f0300a5;

    public static int mdPeak=0x7f0300a6;

    public static int mdRange=0x7f0300a7;

    public static int mdRoot=0x7f0300a8;

    public static int mdRpm=0x7f0300a9;

    public static int mdSpeed=0x7f0300aa;

    public static int mdStrip=0x7f0300ab;

    public static int mdTrip=0x7f0300ac;

    public static int nbBox1=0x7f0300ad;

    public static int nbBox2=0x7f0300ae;

    public static int nbBox3=0x7f0300af;

    public static int nbBox4=0x7f0300b0;

    public static int nbClock=0x7f0300b1;

    public static int nbGear=0x7f0300b2;

    public static int nbGearLabel=0x7f0300b3;

    public static int nbLamp1=0x7f0300b4;

    public static int nbLamp2=0x7f0300b5;

    public static int nbLamp3=0x7f0300b6;

    public static int nbLamp4=0x7f0300b7;

    public static int nbLamp5=0x7f0300b8;

    public static int nbLamp6=0x7f0300b9;

    public static int nbRange=0x7f0300ba;

    public static int nbRev=0x7f0300bb;

    public static int nbRoot=0x7f0300bc;

    public static int nbRpm=0x7f0300bd;

    public static int nbRpmLabel=0x7f0300be;

    public static int nbSpeed=0x7f0300bf;

    public static int nbSpeedUnit=0x7f0300c0;

    public static int nbTrip=0x7f0300c1;

    public static int nextStyleButton=0x7f0300c2;

    public static int ngAmbient=0x7f0300c3;

    public static int ngBox1=0x7f0300c4;

    public static int ngBox2=0x7f0300c5;

    public static int ngBox3=0x7f0300c6;

    public static int ngBox4=0x7f0300c7;

    public static int ngClock=0x7f0300c8;

    public static int ngGear=0x7f0300c9;

    public static int ngLamp1=0x7f0300ca;

    public static int ngLamp2=0x7f0300cb;

    public static int ngLamp3=0x7f0300cc;

    public static int ngLamp4=0x7f0300cd;

    public static int ngLamp5=0x7f0300ce;

    public static int ngLamp6=0x7f0300cf;

    public static int ngRange=0x7f0300d0;

    public static int ngRoot=0x7f0300d1;

    public static int ngRpm=0x7f0300d2;

    public static int ngSpeed=0x7f0300d3;

    public static int ngTrip=0x7f0300d4;

    public static int pChip1=0x7f0300d5;

    public static int pChip2=0x7f0300d6;

    public static int pChip3=0x7f0300d7;

    public static int pChip4=0x7f0300d8;

    public static int pClock=0x7f0300d9;

    public static int pDate=0x7f0300da;

    public static int pRpm=0x7f0300db;

    public static int pSpeed=0x7f0300dc;

    public static int pTrip=0x7f0300dd;

    public static int pkAmbient=0x7f0300de;

    public static int pkBox1=0x7f0300df;

    public static int pkBox2=0x7f0300e0;

    public static int pkClock=0x7f0300e1;

    public static int pkFuel=0x7f0300e2;

    public static int pkFuelFull=0x7f0300e3;

    public static int pkFuelHalf=0x7f0300e4;

    public static int pkFuelIcon=0x7f0300e5;

    public static int pkLamp1=0x7f0300e6;

    public static int pkLamp2=0x7f0300e7;

    public static int pkLamp3=0x7f0300e8;

    public static int pkLamp4=0x7f0300e9;

    public static int pkLamp5=0x7f0300ea;

    public static int pkLamp6=0x7f0300eb;

    public static int pkRange=0x7f0300ec;

    public static int pkRoot=0x7f0300ed;

    public static int pkRpm=0x7f0300ee;

    public static int pkSpeed=0x7f0300ef;

    public static int pkTrip=0x7f0300f0;

    public static int prevStyleButton=0x7f0300f1;

    public static int previewFrame=0x7f0300f2;

    public static int probeLog=0x7f0300f3;

    public static int probeLogScroll=0x7f0300f4;

    public static int probeProgress=0x7f0300f5;

    public static int probePrompt=0x7f0300f6;

    public static int probeRoot=0x7f0300f7;

    public static int probeStatus=0x7f0300f8;

    public static int qCoolant=0x7f0300f9;

    public static int qExtra=0x7f0300fa;

    public static int qFuel=0x7f0300fb;

    public static int qLoad=0x7f0300fc;

    public static int qRpm=0x7f0300fd;

    public static int qSpeed=0x7f0300fe;

    public static int qVolt=0x7f0300ff;

    public static int rCell1=0x7f030100;

    public static int rCell2=0x7f030101;

    public static int rCell3=0x7f030102;

    public static int rCell4=0x7f030103;

    public static int rCell5=0x7f030104;

    public static int rCell6=0x7f030105;

    public static int rClock=0x7f030106;

    public static int rDate=0x7f030107;

    public static int rLamp1=0x7f030108;

    public static int rLamp2=0x7f030109;

    public static int rLamp3=0x7f03010a;

    public static int rLamp4=0x7f03010b;

    public static int rLamp5=0x7f03010c;

    public static int rLamp6=0x7f03010d;

    public static int rRoot=0x7f03010e;

    public static int rRpm=0x7f03010f;

    public static int rSpeed=0x7f030110;

    public static int rangeBar=0x7f030111;

    public static int recordRows=0x7f030112;

    public static int redlineRpm=0x7f030113;

    public static int registerButton=0x7f030114;

    public static int registerProgress=0x7f030115;

    public static int registerRoot=0x7f030116;

    public static int registerStatus=0x7f030117;

    public static int registrationSection=0x7f030118;

    public static int rerunButton=0x7f030119;

    public static int rescanButton=0x7f03011a;

    public static int resetButton=0x7f03011b;

    public static int retestButton=0x7f03011c;

    public static int retryButton=0x7f03011d;

    public static int rowsMinus=0x7f03011e;

    public static int rowsPlus=0x7f03011f;

    public static int rowsValue=0x7f030120;

    public static int rpmAdjust=0x7f030121;

    public static int rpmGauge=0x7f030122;

    public static int rpmHistogram=0x7f030123;

    public static int saveButton=0x7f030124;

    public static int scanButton=0x7f030125;

    public static int scanMenuRoot=0x7f030126;

    public static int scanProgress=0x7f030127;

    public static int scanRoot=0x7f030128;

    public static int scanStatus=0x7f030129;

    public static int scanSummary=0x7f03012a;

    public static int screenInfo=0x7f03012b;

    public static int sendButton=0x7f03012c;

    public static int sessionRows=0x7f03012d;

    public static int settingsButton=0x7f03012e;

    public static int skinSpinner=0x7f03012f;

    public static int spAmbient=0x7f030130;

    public static int spBox1=0x7f030131;

    public static int spBox2=0x7f030132;

    public static int spClock=0x7f030133;

    public static int spCombo=0x7f030134;

    public static int spLamp1=0x7f030135;

    public static int spLamp2=0x7f030136;

    public static int spLamp3=0x7f030137;

    public static int spLamp4=0x7f030138;

    public static int spLamp5=0x7f030139;

    public static int spLamp6=0x7f03013a;

    public static int spRange=0x7f03013b;

    public static int spRoot=0x7f03013c;

    public static int spRpm=0x7f03013d;

    public static int spRpmBox=0x7f03013e;

    public static int spRpmBoxLabel=0x7f03013f;

    public static int spRpmBoxValue=0x7f030140;

    public static int spRuleBottom=0x7f030141;

    public static int spRuleTop=0x7f030142;

    public static int spSpeed=0x7f030143;

    public static int spSpeedBox=0x7f030144;

    public static int spSpeedBoxLabel=0x7f030145;

    public static int spSpeedBoxValue=0x7f030146;

    public static int spTrip=0x7f030147;

    public static int speedAdjust=0x7f030148;

    public static int speedGauge=0x7f030149;

    public static int speedMax=0x7f03014a;

    public static int speedSign=0x7f03014b;

    public static int speedSignEnabled=0x7f03014c;

    public static int speedSignOver=0x7f03014d;

    public static int startButton=0x7f03014e;

    public static int statsRoot=0x7f03014f;

    public static int statsStatus=0x7f030150;

    public static int statusText=0x7f030151;

    public static int tAvg=0x7f030152;

    public static int tBest100=0x7f030153;

    public static int tBest400=0x7f030154;

    public static int tCoolant=0x7f030155;

    public static int tFuel=0x7f030156;

    public static int tGear=0x7f030157;

    public static int tGearCell=0x7f030158;

    public static int tGearLabel=0x7f030159;

    public static int tInst=0x7f03015a;

    public static int tRange=0x7f03015b;

    public static int tSpeedSmall=0x7f03015c;

    public static int tTimerCell=0x7f03015d;

    public static int tTimerState=0x7f03015e;

    public static int tTimerValue=0x7f03015f;

    public static int tTrip=0x7f030160;

    public static int tachMax=0x7f030161;

    public static int tankLitres=0x7f030162;

    public static int testButton=0x7f030163;

    public static int testProgress=0x7f030164;

    public static int testRoot=0x7f030165;

    public static int testRows=0x7f030166;

    public static int testScreenRoot=0x7f030167;

    public static int testStatus=0x7f030168;

    public static int testTitle=0x7f030169;

    public static int textScale=0x7f03016a;

    public static int tierRows=0x7f03016b;

    public static int tile1=0x7f03016c;

    public static int tile2=0x7f03016d;

    public static int tile3=0x7f03016e;

    public static int tile4=0x7f03016f;

    public static int tile5=0x7f030170;

    public static int tile6=0x7f030171;

    public static int tileAdapter=0x7f030172;

    public static int tileBattery=0x7f030173;

    public static int tileDemo=0x7f030174;

    public static int tileEvap=0x7f030175;

    public static int tileFullScan=0x7f030176;

    public static int tileGauges=0x7f030177;

    public static int tileGhost=0x7f030178;

    public static int tileGraph=0x7f030179;

    public static int tileIcon=0x7f03017a;

    public static int tileLabel1=0x7f03017b;

    public static int tileLabel2=0x7f03017c;

    public static int tileLabel3=0x7f03017d;

    public static int tileLabel4=0x7f03017e;

    public static int tileLabel5=0x7f03017f;

    public static int tileLabel6=0x7f030180;

    public static int tileO2=0x7f030181;

    public static int tileReadiness=0x7f030182;

    public static int tileRegister=0x7f030183;

    public static int tileScan=0x7f030184;

    public static int tileSettings=0x7f030185;

    public static int tileStats=0x7f030186;

    public static int tileSubtitle=0x7f030187;

    public static int tileTitle=0x7f030188;

    public static int tileValue1=0x7f030189;

    public static int tileValue2=0x7f03018a;

    public static int tileValue3=0x7f03018b;

    public static int tileValue4=0x7f03018c;

    public static int tileValue5=0x7f03018d;

    public static int tileValue6=0x7f03018e;

    public static int trCell1=0x7f03018f;

    public static int trCell2=0x7f030190;

    public static int trCell3=0x7f030191;

    public static int trCell4=0x7f030192;

    public static int trClock=0x7f030193;

    public static int trLamp1=0x7f030194;

    public static int trLamp2=0x7f030195;

    public static int trLamp3=0x7f030196;

    public static int trLamp4=0x7f030197;

    public static int trPanel=0x7f030198;

    public static int trRoot=0x7f030199;

    public static int trRpm=0x7f03019a;

    public static int trRpmBox=0x7f03019b;

    public static int trRpmBoxValue=0x7f03019c;

    public static int trSpeed=0x7f03019d;

    public static int trSpeedBox=0x7f03019e;

    public static int trSpeedBoxValue=0x7f03019f;

    public static int trWeave=0x7f0301a0;

    public static int trialLine=0x7f0301a1;

    public static int tripRows=0x7f0301a2;

    public static int typeVinButton=0x7f0301a3;

    public static int uChip1=0x7f0301a4;

    public static int uChip2=0x7f0301a5;

    public static int uChip3=0x7f0301a6;

    public static int uChip4=0x7f0301a7;

    public static int uChip5=0x7f0301a8;

    public static int uChip6=0x7f0301a9;

    public static int uClock=0x7f0301aa;

    public static int uRing=0x7f0301ab;

    public static int uiScale=0x7f0301ac;

    public static int uploadTarget=0x7f0301ad;

    public static int verdictText=0x7f0301ae;

    public static int vinDecoded=0x7f0301af;

    public static int vinList=0x7f0301b0;

    public static int vinPanel=0x7f0301b1;

    public static int vinValue=0x7f0301b2;

    public static int voltGraph=0x7f0301b3;

    public static int voltNow=0x7f0301b4;

    public static int voltZone=0x7f0301b5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_adapter_test=0x7f040000;

    public static int activity_battery_test=0x7f040001;

    public static int activity_connect=0x7f040002;

    public static int activity_dashboard=0x7f040003;

    public static int activity_layout_editor=0x7f040004;

    public static int activity_live_graph=0x7f040005;

    public static int activity_main=0x7f040006;

    public static int activity_probe=0x7f040007;

    public static int activity_register=0x7f040008;

    public static int activity_scan=0x7f040009;

    public static int activity_scan_menu=0x7f04000a;

    public static int activity_settings=0x7f04000b;

    public static int activity_stats=0x7f04000c;

    public static int activity_test_screen=0x7f04000d;

    public static int bare_cell=0x7f04000e;

    public static int chip_cell=0x7f04000f;

    public static int design_bar=0x7f040010;

    public static int design_bigdial=0x7f040011;

    public static int design_chrome=0x7f040012;

    public static int design_classic=0x7f040013;

    public static int design_deep=0x7f040014;

    public static int design_digital=0x7f040015;

    public static int design_ember=0x7f040016;

    public static int design_halo=0x7f040017;

    public static int design_multi=0x7f040018;

    public static int design_neon=0x7f040019;

    public static int design_neon_green=0x7f04001a;

    public static int design_pink=0x7f04001b;

    public static int design_pulse=0x7f04001c;

    public static int design_quad=0x7f04001d;

    public static int design_race=0x7f04001e;

    public static int design_sport=0x7f04001f;

    public static int design_trip=0x7f040020;

    public static int design_tron=0x7f040021;

    public static int dtc_row=0x7f040022;

    public static int menu_tile=0x7f040023;

    public static int pill_cell=0x7f040024;

    public static int tron_cell=0x7f040025;

    public static int tron_cell_end=0x7f040026;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f050000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f060000;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f070000;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config=0x7f080000;
  }
}
