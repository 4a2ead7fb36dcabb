/*
 * Holds one watched package name, its expected file digest and the library names checked against
 * running processes.
 */
package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.List;

public final class ModuleSignature implements IModule {
  public String digest;
  public List libraries = new ArrayList();
  public String packageName;

  ModuleSignature() {}
}
