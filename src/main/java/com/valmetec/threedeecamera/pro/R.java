package com.valmetec.threedeecamera.pro;

public final class R {
    public static final class anim {
        public static final int grow_from_bottom=0x7f040000;
        public static final int grow_from_bottomleft_to_topright=0x7f040001;
        public static final int grow_from_bottomright_to_topleft=0x7f040002;
        public static final int grow_from_top=0x7f040003;
        public static final int grow_from_topleft_to_bottomright=0x7f040004;
        public static final int grow_from_topright_to_bottomleft=0x7f040005;
        public static final int rail=0x7f040006;
        public static final int rotate=0x7f040007;
        public static final int shrink_from_bottom=0x7f040008;
        public static final int shrink_from_bottomleft_to_topright=0x7f040009;
        public static final int shrink_from_bottomright_to_topleft=0x7f04000a;
        public static final int shrink_from_top=0x7f04000b;
        public static final int shrink_from_topleft_to_bottomright=0x7f04000c;
        public static final int shrink_from_topright_to_bottomleft=0x7f04000d;
    }
    public static final class attr {
        public static final int animation=0x7f010007;
        public static final int backgroundColor=0x7f010001;
        public static final int bannerType=0x7f010005;
        public static final int deliverOnlyText=0x7f010006;
        public static final int isTestMode=0x7f010004;
        public static final int secondsToRefresh=0x7f010000;
        public static final int textColor=0x7f010003;
        public static final int textSize=0x7f010002;
    }
    public static final class drawable {
        public static final int btn_black=0x7f020000;
        public static final int btn_custom=0x7f020001;
        public static final int btn_orange=0x7f020002;
        public static final int close_cross=0x7f020003;
        public static final int depth_seekbar=0x7f020004;
        public static final int frame=0x7f020005;
        public static final int grey_button=0x7f020006;
        public static final int grey_button_clicked=0x7f020007;
        public static final int grey_button_normal=0x7f020008;
        public static final int ic_accept=0x7f020009;
        public static final int ic_add=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int ic_launcher_less_saturation=0x7f02000c;
        public static final int ic_list_more=0x7f02000d;
        public static final int ic_list_more_selected=0x7f02000e;
        public static final int ic_up=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int loader=0x7f020011;
        public static final int new_button=0x7f020012;
        public static final int quickaction_arrow_down=0x7f020013;
        public static final int quickaction_arrow_up=0x7f020014;
        public static final int quickaction_background=0x7f020015;
        public static final int quickaction_bottom_frame=0x7f020016;
        public static final int quickaction_slider_background=0x7f020017;
        public static final int quickaction_slider_btn=0x7f020018;
        public static final int quickaction_slider_btn_normal=0x7f020019;
        public static final int quickaction_slider_btn_on=0x7f02001a;
        public static final int quickaction_slider_btn_pressed=0x7f02001b;
        public static final int quickaction_slider_btn_selected=0x7f02001c;
        public static final int quickaction_slider_grip_left=0x7f02001d;
        public static final int quickaction_slider_grip_right=0x7f02001e;
        public static final int quickaction_top_frame=0x7f02001f;
        public static final int quickcontact_drop_shadow=0x7f020020;
        public static final int repairme=0x7f020021;
        public static final int segmentation=0x7f020022;
        public static final int segmentation2=0x7f020023;
        public static final int textfield_default=0x7f020024;
        public static final int transparent=0x7f020025;
    }
    public static final class id {
        public static final int FingerView=0x7f080018;
        public static final int FixDepthSlidingContent=0x7f080024;
        public static final int FixDepthSlidingDrawer=0x7f080022;
        public static final int appNameWithout3D=0x7f080001;
        public static final int arrow_down=0x7f08003d;
        public static final int arrow_up=0x7f080039;
        public static final int bCameraButton=0x7f080033;
        public static final int bClearSegmentation=0x7f080014;
        public static final int bFixDepthApplyZone1=0x7f08001d;
        public static final int bFixDepthApplyZone2=0x7f080021;
        public static final int bFixDepthZone1=0x7f08001a;
        public static final int bFixDepthZone2=0x7f08001e;
        public static final int bFocus=0x7f080053;
        public static final int bGo=0x7f080027;
        public static final int bLeftImage=0x7f08002c;
        public static final int bMoveZoom=0x7f080015;
        public static final int bRecomputeLDI=0x7f080017;
        public static final int bRender=0x7f080035;
        public static final int bRightImage=0x7f08002f;
        public static final int bShowOriginal=0x7f080016;
        public static final int bTakePicture=0x7f080054;
        public static final int background=0x7f080052;
        public static final int backgroundSeekBar1=0x7f08001b;
        public static final int backgroundSeekBar2=0x7f08001f;
        public static final int btn1=0x7f08000c;
        public static final int btn2=0x7f08000d;
        public static final int computeProjectAdditionalText=0x7f08000b;
        public static final int computeProjectExplanationText=0x7f080009;
        public static final int computeProjectProgressBar=0x7f080007;
        public static final int computeProjectText=0x7f080008;
        public static final int depthBarLayout=0x7f080019;
        public static final int drawerHandle=0x7f080023;
        public static final int englobbingFingerPaintAndSeekbars=0x7f08000f;
        public static final int facebookButton=0x7f08004b;
        public static final int fingerPaintButtonsLinearLayout=0x7f080013;
        public static final int fixDepthRotatingLoader=0x7f080010;
        public static final int fixDepthStatusBar=0x7f080011;
        public static final int footer=0x7f08003c;
        public static final int gMoveMode=0x7f08005c;
        public static final int gRenderMode=0x7f080057;
        public static final int glSurface=0x7f080036;
        public static final int handle=0x7f080025;
        public static final int header2=0x7f080038;
        public static final int i_more=0x7f080028;
        public static final int imageView1=0x7f080000;
        public static final int imagesLayout=0x7f08002a;
        public static final int img=0x7f08003f;
        public static final int iv_icon=0x7f080005;
        public static final int l_list=0x7f08000e;
        public static final int layoutCameraButton=0x7f080031;
        public static final int layoutRender=0x7f080034;
        public static final int layoutRightPicture=0x7f08002e;
        public static final int listviewSelectProject=0x7f08003e;
        public static final int liteOrPro=0x7f080002;
        public static final int mAbout=0x7f080062;
        public static final int mExit=0x7f080060;
        public static final int mFeedback=0x7f080063;
        public static final int mMoveAccel=0x7f08005f;
        public static final int mMoveAuto=0x7f08005d;
        public static final int mMoveTouch=0x7f08005e;
        public static final int mRenderLDI=0x7f080059;
        public static final int mRenderNormal=0x7f080058;
        public static final int mSettings=0x7f08005b;
        public static final int mShare=0x7f08005a;
        public static final int mTutorial=0x7f080061;
        public static final int mainFingerPaintLinearLayout=0x7f080012;
        public static final int name=0x7f080040;
        public static final int projectgallery=0x7f080037;
        public static final int root=0x7f08004c;
        public static final int scroll=0x7f08003a;
        public static final int seekBarDepth1=0x7f08001c;
        public static final int seekBarDepth2=0x7f080020;
        public static final int selectProjectItemShareStatus=0x7f080041;
        public static final int shareButton=0x7f080049;
        public static final int shareHostStatus=0x7f080046;
        public static final int shareLogin=0x7f08004d;
        public static final int sharePassword=0x7f08004e;
        public static final int shareRemember=0x7f08004f;
        public static final int shareSceneStatus=0x7f080043;
        public static final int shareThumbnail=0x7f080042;
        public static final int shareURL=0x7f080048;
        public static final int sharePicasaStatus=0x7f080044;
        public static final int shareNetworks=0x7f080047;
        public static final int surface_camera=0x7f080050;
        public static final int t_name=0x7f080029;
        public static final int textLeftPicture=0x7f08002d;
        public static final int textTakePictures=0x7f080051;
        public static final int textTellUserToCamera=0x7f080032;
        public static final int textTellUserToSelect=0x7f08002b;
        public static final int textView1=0x7f080026;
        public static final int textView2=0x7f080030;
        public static final int tracks=0x7f08003b;
        public static final int tv_title=0x7f080006;
        public static final int tweetButton=0x7f08004a;
        public static final int uploadButton=0x7f080045;
        public static final int version=0x7f080003;
        public static final int website=0x7f080004;
        public static final int webview=0x7f080056;
        public static final int webviewAd=0x7f08000a;
        public static final int zCoeffBar=0x7f080055;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int action_item=0x7f030001;
        public static final int computeproject=0x7f030002;
        public static final int example1=0x7f030003;
        public static final int example2=0x7f030004;
        public static final int fixdepth=0x7f030005;
        public static final int help=0x7f030006;
        public static final int list=0x7f030007;
        public static final int main=0x7f030008;
        public static final int mainmenu=0x7f030009;
        public static final int player=0x7f03000a;
        public static final int projectgallery=0x7f03000b;
        public static final int quickaction=0x7f03000c;
        public static final int selectproject=0x7f03000d;
        public static final int selectprojectitem=0x7f03000e;
        public static final int share=0x7f03000f;
        public static final int sharelogindialog=0x7f030010;
        public static final int takepictures=0x7f030011;
        public static final int takepicturesbuttons=0x7f030012;
        public static final int tuningdialog=0x7f030013;
        public static final int tutorial=0x7f030014;
    }
    public static final class menu {
        public static final int mainmenu=0x7f070000;
        public static final int player=0x7f070001;
        public static final int selectproject=0x7f070002;
    }
    public static final class string {
        public static final int Render=0x7f050006;
        public static final int app_name=0x7f050001;
        public static final int appDesc=0x7f050004;
        public static final int appName=0x7f050002;
        public static final int hello=0x7f050000;
        public static final int mExit=0x7f050003;
        public static final int version=0x7f050005;
    }
    public static final class style {
        public static final int Animations=0x7f060000;
        public static final int Animations_PopDownMenu=0x7f060001;
        public static final int Animations_PopDownMenu_Center=0x7f060004;
        public static final int Animations_PopDownMenu_Left=0x7f060002;
        public static final int Animations_PopDownMenu_Right=0x7f060003;
        public static final int Animations_PopUpMenu=0x7f060005;
        public static final int Animations_PopUpMenu_Center=0x7f060008;
        public static final int Animations_PopUpMenu_Left=0x7f060006;
        public static final int Animations_PopUpMenu_Right=0x7f060007;
        public static final int ButtonCustom=0x7f060009;
        public static final int ButtonGrey=0x7f06000b;
        public static final int CustomButton=0x7f06000c;
        public static final int TuningDialog=0x7f06000a;
    }
    public static final class styleable {
        public static final int[] ProjectGallery={
                0x0101004c
        };
        public static final int ProjectGallery_android_galleryItemBackground=0;
        public static final int[] de_madvertise_android_sdk_MadvertiseView={
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int de_madvertise_android_sdk_MadvertiseView_animation=7;
        public static final int de_madvertise_android_sdk_MadvertiseView_backgroundColor=1;
        public static final int de_madvertise_android_sdk_MadvertiseView_bannerType=5;
        public static final int de_madvertise_android_sdk_MadvertiseView_deliverOnlyText=6;
        public static final int de_madvertise_android_sdk_MadvertiseView_isTestMode=4;
        public static final int de_madvertise_android_sdk_MadvertiseView_secondsToRefresh=0;
        public static final int de_madvertise_android_sdk_MadvertiseView_textColor=3;
        public static final int de_madvertise_android_sdk_MadvertiseView_textSize=2;
    }
}
