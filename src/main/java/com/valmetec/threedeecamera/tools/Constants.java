package com.valmetec.threedeecamera.tools;

public class Constants
{
  /**
   * Prefixes and suffixes are joined into file names, e.g. takenPicture + left.jpg gives
   * takenPictureleft.jpg.
   */
  public static final String dummyProjectPrefix = "dummyProject"; // dummyProjectleft.jpg, dummyProjectright.jpg etc.
  public static final String takenPicturePrefix = "takenPicture"; // takenPictureleft.jpg, takenPictureright.jpg, etc.
  public static final String customProjectPrefix = "customProject"; // project filed using images from storage
  public static final String leftImageSuffix = "left.jpg";
  public static final String rightImageSuffix = "right.jpg";
  public static final String depthMapSuffix = "depth.png";
  public static final String segmentationResultSuffix = "segmentation.png";
  public static final String segmentationMask1Suffix = "segmentation1mask.png";
  public static final String segmentationMask2Suffix = "segmentation2mask.png";
  public static final String maskForSegmentationSuffix = "mask.png";
  public static final String segmentationDepth1Suffix = "segmentation1depth.png";
  public static final String segmentationDepth2Suffix = "segmentation2depth.png";
  // Those are needed for FG on top of BG
  public static final String LDI_FG_Image = "LDI_FG_left.png";
  public static final String LDI_FG_Depth = "LDI_FG_depth.png";
  public static final String LDI_BG_Image = "LDI_BG_left.jpg";
  public static final String LDI_BG_Depth = "LDI_BG_depth.png";

  // If true, do as if we enter the app for the very first time ever
  public static boolean simulateFirstStart = false;
  // If true, generate the depth map right after taking the pictures
  public static boolean generateDepthMapDirectlyAfterTakingPictures = false;
  // to force logging
  public static boolean forceLogging = false;

  /**
   * The files that make up a kept project. The segmentation files in tempSuffixes are left out.
   */
  public static final String[] allSuffixes = {
    leftImageSuffix, rightImageSuffix, depthMapSuffix,
    LDI_FG_Image, LDI_FG_Depth, LDI_BG_Image, LDI_BG_Depth};
  // suffixes of .png images that should be deleted and recreated regularly
  public static final String[] tempSuffixes = {
    maskForSegmentationSuffix, segmentationResultSuffix,
    segmentationMask1Suffix, segmentationMask2Suffix,
    segmentationDepth1Suffix, segmentationDepth2Suffix};

  // Size of images when _written_.
  static public int storedSize = 1024;

  // Size of the uploaded images
  static public int uploadedSize = 600;
}
