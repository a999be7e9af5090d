package com.syravan.mbedemo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syravan.mbe.permission.C2D_MESSAGE";
    }
}
