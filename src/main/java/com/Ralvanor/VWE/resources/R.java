package com.Ralvanor.VWE.resources;

public final class R {
  private R() {}
}
