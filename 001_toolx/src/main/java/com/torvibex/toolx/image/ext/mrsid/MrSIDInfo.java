package com.torvibex.toolx.image.ext.mrsid;

/**
 * What the MrSID library tells of an open image: its full size, its number of power-of-two
 * levels, its bands and its georeference (origin at the centre of the top-left pixel,
 * resolution and rotation per pixel).
 */
final class MrSIDInfo {
  final int width;
  final int height;
  final int levels;
  final int bands;
  final double originX;
  final double originY;
  final double resolutionX;
  final double resolutionY;
  final double rotationX;
  final double rotationY;

  MrSIDInfo(int width, int height, int levels, int bands, double originX, double originY,
    double resolutionX, double resolutionY, double rotationX, double rotationY) {
    this.width = width;
    this.height = height;
    this.levels = levels;
    this.bands = bands;
    this.originX = originX;
    this.originY = originY;
    this.resolutionX = resolutionX;
    this.resolutionY = resolutionY;
    this.rotationX = rotationX;
    this.rotationY = rotationY;
  }
}
