package com.syravan.mbedemo;

/**
 * The game's own obfuscator, made when the DRM check starts; the licence data itself goes
 * through DRMLicensing.obfuscator.
 */
public class CustomObfuscator {
}
