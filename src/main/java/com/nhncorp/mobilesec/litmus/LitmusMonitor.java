/*
 * Detects watched Android packages that are installed with a known file digest and whose listed
 * library names appear among running processes, and reports them. load reads the module list from
 * a local file (a 10-byte version header, then encoded JSON checked by CRC32), and download
 * fetches a Base64 reply, verifies it the same way and rewrites that file. startPolling runs a
 * thread that calls collectBundle and sleeps period seconds between passes. In each pass,
 * buildBundle rebuilds the static process and result lists, checkPackage compares each module's
 * package-file hash, and collectPackage checks the module's libraries and records its label and
 * name.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;

public final class LitmusMonitor extends UpdateChecker {
  /**
   * Replaced by load or setModules; buildBundle and collectPackage both iterate it, so it must be
   * set before polling starts.
   */
  private static List modules;
  private static List processNames;
  private static ArrayList appNames;
  private static ArrayList packageNames;
  /**
   * The three result lists are recreated by each buildBundle call and filled per detected package:
   * label and name by collectPackage, hash by checkPackage.
   */
  private static ArrayList appHashes;
  private static Thread worker;
  static volatile boolean stopped;
  /**
   * Created by buildBundle and used as the lock in collectPackage, so collectPackage must not run
   * before buildBundle has set it.
   */
  private static List pids = null;
  private static List processes;

  public LitmusMonitor() {
    ready = false;
    Strings.init();
  }
  
  public static void setModules(List mod) {
    modules = mod;
  }
  
  private boolean checkPackage(String packageName, String digest) {
    boolean installedFlag = false;
    try {
      // A package name that is not found ends in false.
      ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        
      if (appInfo != null) {
        String srcFile = appInfo.sourceDir;
        String apkHash = Strings.fileMd5(srcFile);
        
        if (apkHash != null) {
          // Only an exact match of the file hash against the listed digest leads on to the library
          // check; the hash is kept only when that check passes too.
          if (apkHash.compareTo(digest) == 0) {
            if (collectPackage(packageName)) {
              synchronized (appHashes) {
                appHashes.add(apkHash);
                installedFlag = true;
              }
            }
          }
        }
      }

    } catch (PackageManager.NameNotFoundException e) {
    }
    
    return installedFlag;
  }
  
  public static boolean stop() {
    stopped = true;
    // While the worker is still running, its lists are left alone; the loop ends after its current
    // pass and sleep, because the flag is read only at the top of the loop.
    if (worker == null || worker.isAlive() == false) {
      // worker is dead. clear used data.
      pids = null;
      processes = null;
    }
    
    return true;
  }
  
  private Bundle buildBundle() {
    processNames = new ArrayList();
    // Everything is rebuilt on each pass, so results from an earlier poll do not carry into this
    // one.
    processes = (new PageCacheIndex()).loadEntries();

    pids = new ArrayList();

    appNames = new ArrayList();
    packageNames = new ArrayList();
    appHashes = new ArrayList();

    Bundle res = null;
    // load setting.
    Iterator processIt = processes.iterator();
    while (processIt.hasNext()) {
      PageCacheIndex.Entry entry = (PageCacheIndex.Entry)processIt.next();
      processNames.add(entry.name.trim());
    }

    boolean checkFlag = false;
    Iterator modulesIt = modules.iterator();
    while (modulesIt.hasNext()) {
      ModuleSignature module = (ModuleSignature)modulesIt.next();
      // Every module is checked rather than stopping at the first hit, so all detected packages
      // are reported together.
      if (checkPackage(module.packageName, module.digest)) {
        checkFlag = true;
      }
    }

    // When nothing matched, no Bundle is built and null is returned.
    if (checkFlag) {
      res = new Bundle();
      synchronized(res) {
        res.putStringArrayList(Strings.getString(3), appNames);
        res.putStringArrayList(Strings.getString(4), packageNames);
        res.putStringArrayList(Strings.getString(5), appHashes);
      }
    }
    
    return res;
  }

  private static boolean verifyChecksum(String data) {
    boolean ret = false;
    JSONArray dataObject = null;
    String sum = null;
    String container = null;
    Checksum summary = new CRC32();

    try {
        // The expected layout is a JSON array whose first element is a header array holding the
        // CRC32 as a decimal string, and whose second element is the body array that the CRC32 is
        // taken over.
        dataObject = new JSONArray(data);
        JSONArray header = dataObject.getJSONArray(0);
        JSONArray body = dataObject.getJSONArray(1);
        sum = header.getString(0);
        
        container = body.toString();
        // The sum covers the body's JSON text with every backslash removed.
        container = container.replaceAll("\\\\", "");
    } catch (JSONException e) {
        return ret;
    }

    byte[] buf = container.getBytes();
    summary.update(buf, 0, buf.length);
    long crcValue = summary.getValue();

    if (crcValue == Long.parseLong(sum)) {
        ret = true;
    }

    return ret;
  }
  
  private static boolean collectPackage(String srcPkgName) {
    boolean installed = false;
    synchronized (pids) {
      int pid = 0;
      Iterator modulesIt = modules.iterator();
      while (modulesIt.hasNext()) {
        ModuleSignature module = (ModuleSignature)modulesIt.next();
        // The search stops at the first module with this package name whose libraries are all
        // among the running process names; a missing library sets installed back to false and the
        // search goes on. A module with no libraries matches at once.
        if (module.packageName.equals(srcPkgName)) {
          installed = true;
          Iterator libsIt = module.libraries.iterator();
          while (libsIt.hasNext()) {
            String library = (String)libsIt.next();
            if (processNames.contains(library)) {
              Iterator processIt = processes.iterator();
              while (processIt.hasNext()) {
                PageCacheIndex.Entry entry = (PageCacheIndex.Entry)processIt.next();
                // If several entries share the name, the pid of the last one is kept.
                if (entry.name.equals(library)) {
                  pid = entry.pid;
                }
              }
              pids.add(Integer.valueOf(pid));
            } else {
              installed = false;
            }
          }
          if (installed) break;
        }
      }
    }

    if (installed) {
      /* truncate Application Label string to a suitable size*/
      synchronized (appNames) {
        try {
            ApplicationInfo app = appContext.getPackageManager().getApplicationInfo(srcPkgName, 0);
            String serviceName = appContext.getPackageManager().getApplicationLabel(app).toString();
          
            byte[] cvtServ = serviceName.getBytes();
            // Labels over 60 bytes in the platform charset are cut: a byte with its high bit set
            // is decoded together with the next byte as a pair, so the cut spans 60 or 61 bytes. A
            // 70-byte ASCII label becomes its first 60 characters.
            if(serviceName.getBytes().length > 60)
            {
              StringBuilder strServBuilder = new StringBuilder();
              for(int i=0;i<60;i++)
              {
                if((cvtServ[i] & 0x80) == 0x80)
                {
                  byte[] tmpServ = new byte[2];
                  tmpServ[0] = cvtServ[i];
                  tmpServ[1] = cvtServ[i+1];
                  strServBuilder.append(new String(tmpServ));
                  i++;
                }
                else{
                  strServBuilder.append((char) cvtServ[i]);
                }
              }
              serviceName=strServBuilder.toString();
            }
            
            appNames.add(serviceName);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }
      
      /* truncate package name string to a suitable size */
      synchronized (packageNames) {
        String truncPkgName = srcPkgName;
        byte[] cvtPkg = truncPkgName.getBytes();
        // Same byte-level cut as for the label, with a limit of 100 bytes.
        if(truncPkgName.getBytes().length > 100) {
          StringBuilder strPkgBuilder = new StringBuilder();
          for(int i=0;i<100;i++) {
            if((cvtPkg[i] & 0x80) == 0x80)
            {
              byte[] tmpPkg = new byte[2];
              tmpPkg[0] = cvtPkg[i];
              tmpPkg[1] = cvtPkg[i+1];
              strPkgBuilder.append(new String(tmpPkg));
              i++;
            } else {
              strPkgBuilder.append((char) cvtPkg[i]);
            }
          }
          truncPkgName = strPkgBuilder.toString();
        }
        packageNames.add(truncPkgName);
      }
    }
    
    return installed;
  }

  // returns 0 when no stored list exists, 1 when it is unreadable or corrupt, 2 otherwise
  @Override
  protected final int load(Context context) {
    modules = new ArrayList();

    StringBuilder res = new StringBuilder();
    // The path is built around this app's package name; download and isUpToDate use the same path.
    File inf = new File(Strings.getString(1)
      + appContext.getPackageName()
      + Strings.getString(2));

    try (FileInputStream fis = new FileInputStream(inf)) {

      // The first 10 bytes are the version header written by download; they are skipped, and the
      // rest is decoded as the module list.
      byte[] verbuf = new byte[10];
      int read = fis.read(verbuf, 0, verbuf.length);
      if (read == -1) return 1;

      res.append(Strings.decodeStream(fis));
    } catch (FileNotFoundException fe) {
      return 0;
    } catch (IOException e) {
      return 1;
    }

    String data = res.toString();
    if (!verifyChecksum(data)) {
        return 1;
    }

    JSONArray dataObject = null;
    try {
      dataObject = new JSONArray(data);
    } catch (JSONException e1) {
        e1.printStackTrace();
        return 2;
    }

    JSONArray pkgArr = null;
    try {
      pkgArr = dataObject.getJSONArray(1);
    } catch (JSONException e) {
        e.printStackTrace();
        return 2;
    }

    // Each entry is [packageName, digest, [library, ...]]; on a malformed entry the loop stops,
    // and the modules read so far are kept.
    int cnt = pkgArr.length();
    
    try {
      for (int i = 0; i < cnt; i++) {
        JSONArray pkgObj = null;
        pkgObj = pkgArr.getJSONArray(i);
        
        ModuleSignature module = new ModuleSignature();
        
        module.packageName = pkgObj.getString(0);
        module.digest = pkgObj.getString(1);
        
        JSONArray libArr = (JSONArray)pkgObj.get(2);

        int libSz = libArr.length();
        
        for (int j = 0; j < libSz; j++) {
          module.libraries.add(libArr.getString(j));
        }
        
        modules.add(module);
      }
    } catch (JSONException e) {
        e.printStackTrace();
        return 2;
    }
    
    return 2;
  }

  @Override
  protected final boolean download() {
    String data = fetch(url);
    
    if (data == null) {
      return false;
    }
    
    // The version is the second piece of url when split on the separator; the literal "none" in
    // either the reply or the version means nothing is stored.
    String newVersion = url.split(Strings.getString(0))[1];
    
    if (newVersion == null) {
      return false;
    }
    
    if (data.equals("none") || newVersion.equals("none")) {
      return false;
    }

    // start verification here.
    byte[] copy = data.trim().getBytes();

    if (!Base64Codec.isBase64(copy)) {
      return false;
    }

    byte[] decoded = null;
    decoded = Base64Codec.decode(copy);
    data = Strings.decodeString(new String(decoded));

    if (!verifyChecksum(data)) {
      return false;
    }
    // end of verification here.

    String dirName = Strings.getString(1) + appContext.getPackageName() + Strings.getString(2);
    File outf = new File (dirName);

    try (FileOutputStream fos = new FileOutputStream(outf);
        ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes())) {
      byte[] verbuf = newVersion.getBytes();
      int write = verbuf.length; 
      fos.write(verbuf, 0, write);

      // The version is padded with zero bytes to a fixed 10-byte header, which load skips and
      // isUpToDate reads back.
      write = 10 - verbuf.length;
      byte[] filler = new byte[write];
      fos.write(filler, 0, write);

      Strings.transcode(bais, fos); 
    } catch (FileNotFoundException fe) {
      fe.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }
  
  public final boolean startPolling(final Context context, final int period,
      final Handler replyHandler) {
    stopped = false;
    worker = new Thread(new Runnable() {
      public void run() {
        Bundle b = null;
        
        while (stopped == false) {
          b = collectBundle(context);
          
          if (b != null) {
            Bundle handlerBundle = new Bundle();
            handlerBundle.putBundle(Litmus.LITMUS_KEY, b);

            Message handlerMessage = new Message();
            handlerMessage.what = Litmus.CHECK_GAMECHEAT;
            handlerMessage.setData(handlerBundle);

            replyHandler.sendMessage(handlerMessage);
          }

          try {
            // An interrupt only cuts the current sleep short; polling continues until stopped is
            // set.
            Thread.sleep(period * 1000);
          } catch (InterruptedException e) { }
        }
      }
    });
    
    worker.start();
    
    return true;
  }
  
  @Override
  protected final boolean isUpToDate(String checkVersion) {
    boolean upToDate = true;
    // A null version counts as up to date; a missing or empty file, or any read error, counts as
    // outdated.
    if (checkVersion!=null) {
      String dirName = Strings.getString(1) + appContext.getPackageName() + Strings.getString(2);
      File inf = new File(dirName);
      try (FileInputStream in = new FileInputStream(inf)) {
        byte[] buf = new byte[10];
        int read = in.read(buf, 0, buf.length);
        if (read == -1) 
          return false;
        String recentVersion = new String(buf, 0, buf.length);
        // trim also removes the zero padding bytes, because it strips every character up to
        // U+0020.
        recentVersion = recentVersion.trim();
        if (recentVersion.equals(checkVersion) == false) {
          upToDate = false;
        }
      } catch (FileNotFoundException fe) {
        return false;
      } catch (Exception e) {
        return false;
      }  
    }
    
    return upToDate;
  }
  
  public final Bundle collectBundle(Context context) {
    Bundle b = buildBundle();
    
    if (b != null) {
      ReportSender.reportLists(context, 2, appNames, packageNames, appHashes);
    } else {
      b = null;
    }
    
    return b;
  }
}
