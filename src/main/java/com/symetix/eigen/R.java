package com.symetix.eigen;

public final class R {
   private R() {
   }
}
