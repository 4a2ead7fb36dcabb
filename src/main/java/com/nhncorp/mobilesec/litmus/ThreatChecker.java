/*
 * Decides whether collected device state meets risk conditions. Rule records and package-digest
 * sets are tested against installed packages through PackageManager, against the process list
 * loaded by PageCacheIndex, and against the uid column of /proc/net/tcp or /proc/net/tcp6. Other
 * checks read lines from files whose paths and patterns come from Strings.getString. On a match,
 * the code reports a numeric code through ReportSender before it returns the positive result. The
 * class also fronts two long-running scanners, LitmusMonitor2 and LitmusMonitor, held in static
 * fields so that a later stop call reaches the instance a start call created.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.nhncorp.mobilesec.litmus.PageCacheIndex.Entry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 수집된 정보 중 위험 상태로 간주할 수 있는 조건이 만족되는지를 조사하는 함수의 집합.
 */
public final class ThreatChecker {

    /**
     * Set by startAppScan and cleared by stopAppScan. It is null before any start and after a
     * stop. A new start overwrites it without calling stop on the previous instance.
     */
    private static LitmusMonitor2 appScanner;
    /**
     * Set by startListScan and cleared by stopListScan, with the same lifecycle as appScanner.
     */
    private static LitmusMonitor listScanner;

    /**
     * 수집된 정보 중 위험 상태로 간주할 수 있는 조건이 만족되는지를 조사한다.
     *
     * @param context
     *            {@link Context} 인스턴스
     * @param rules
     *            조사할 {@link Record} 목록
     * @return 우선순위 0 규칙이 맞으면 1, 우선순위 1 규칙이 맞으면 2, 그렇지 않으면 -1
     */
    public static int checkMobizen(Context context, List<Record> rules) {
        // The process table is read once and shared by every rule in this call.
        PageCacheIndex processTable = new PageCacheIndex();
        List<Entry> processes = processTable.loadEntries();

        if (rules != null) {
            // Rules are tried in list order and the first match decides the result. So a priority
            // 1 rule earlier in the list wins over a later priority 0 rule. Records with any other
            // priority are skipped.
            for (Record record : rules) {
                if (record.priority == 0) {
                    if (matchRecord(context, record, processes)) {
                        ReportSender.report(context, 6);
                        return 1;
                    }
                } else if (record.priority == 1) {
                    // Priority 1 rules differ from priority 0 ones only in reading IPv4 sockets
                    // from /proc/net/tcp instead of IPv6 ones.
                    if (matchListRecord(context, record, processes)) {
                        ReportSender.report(context, 7);
                        return 2;
                    }
                }
            }
        }
        // Reached when rules is null or empty, or when no rule matched. Nothing is reported.
        return -1;
    }

    /**
     * 목록에 있는 애플리케이션이 모두 설치되어 있고 그 파일 다이제스트가 일치하며, 지정된 항목이 모두
     * 발견되는지를 조사한다.
     *
     * @param context
     *            {@link Context} 인스턴스
     * @param packageList
     *            {@link ApkDigestReader} 인스턴스 집합
     * @return 조건에 맞는 {@link ApkDigestReader}가 있거나 {@link #checkDeviceCompromised()}가
     *         <code>true</code>이면 <code>true</code> 반환
     */
    public static boolean checkInstalledPackages(Context context,
            List<ApkDigestReader> packageList) {
        // Each ApkDigestReader is a candidate set. Its digestMap maps an expected digest (the key)
        // to a package name (the value). A set matches only if every package is installed with
        // that digest and every entry names a running process. The first matching set ends the
        // loop.
        PackageManager pm = context.getPackageManager();

        if (packageList != null) {
            for (ApkDigestReader data : packageList) {
                // Starts true so that a set with an empty digestMap passes the digest stage. Any
                // mismatch or missing package clears it and leaves the inner loop.
                boolean compromised = true;
                Iterator<String> itr = data.digestMap.keySet().iterator();

                while (itr.hasNext()) {
                    String key = itr.next();
                    String value = data.digestMap.get(key);

                    try {
                        // GET_UNINSTALLED_PACKAGES lets the lookup also succeed for packages that
                        // were removed but kept their data. A name with no record at all throws
                        // NameNotFoundException.
                        ApplicationInfo info = pm.getApplicationInfo(value,
                                PackageManager.GET_UNINSTALLED_PACKAGES);

                        if (info != null) {
                            String installedDigest = Strings
                                    .fileMd5(info.sourceDir);

                            // Case is ignored, so an upper-case digest in the list still equals
                            // the string Strings.fileMd5 returns for the APK at sourceDir, e.g.
                            // "AB12" matches "ab12".
                            if (!key.equalsIgnoreCase(installedDigest)) {
                                compromised = false;
                                break;
                            }
                        } else {
                            compromised = false;
                            break;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        compromised = false;
                        break;
                    }
                }

                // The process table is read again for every package set that passed the digest
                // check.
                if (compromised) {
                    PageCacheIndex processTable = new PageCacheIndex();
                    List<Entry> processes = processTable.loadEntries();

                    // Every string in data.entries must equal the name of some running process.
                    // An empty entries list passes.
                    for (String key : data.entries) {
                        boolean running = false;
                        for (Entry process : processes) {
                            if (process.name != null) {
                                if (key.equals(process.name)) {
                                    running = true;
                                    break;
                                }
                            }
                        }

                        if (!running) {
                            compromised = false;
                            break;
                        }
                    }
                }

                if (compromised) {
                    ReportSender.report(context, 5);
                    return true;
                }
            }

            // When no set matched, the file-based device checks decide. The else branch below runs
            // the same checks when packageList is null.
            if (checkDeviceCompromised()) {
                ReportSender.report(context, 5);
                return true;
            }

            return false;
        } else {
            if (checkDeviceCompromised()) {
                ReportSender.report(context, 5);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true as soon as any line of the file at Strings.getString(94) contains
     * Strings.getString(93). A missing file gives false, and a read error is printed and also
     * gives false. Nothing is reported.
     */
    public static boolean isUpdateBlocked() {
        File file = new File(Strings.getString(94));
        BufferedReader in = null;
        String line;

        try {
            in = new BufferedReader(new FileReader(file));
            while ((line = in.readLine()) != null)
                if (line.contains(Strings.getString(93)))
                    return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every exit, including the early return inside the loop. A failing close
                // is ignored.
                if (in != null) in.close();
            } catch (IOException e) { }
        }

        return false;
    }

    /**
     * True when either file check matches. Because || short-circuits, fileHasMatchingLine runs
     * only when allKeyValuesMatch is false.
     */
    private static boolean checkDeviceCompromised() {
        if (allKeyValuesMatch() || fileHasMatchingLine()) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean fileHasMatchingLine() {
        BufferedReader in = null;
        String line = null;
        FileReader reader = null;
        boolean found = false;

        // The pattern must match a whole line, since matches() is used rather than find(). A line
        // with extra text around the pattern does not count.
        Pattern p = Pattern.compile(Strings.getString(95));
        try {
            File file = new File(Strings.getString(96));
            reader = new FileReader(file);
            in = new BufferedReader(reader);
            // Reading goes on after a match, and found stays true once set. A missing or
            // unreadable file leaves found false.
            while ((line = in.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    found = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Closing the BufferedReader already closes the FileReader it wraps, so this second
            // close has no further effect.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return found;
    }

    /**
     * 파일의 "키=값" 줄 중 지정된 키를 담은 줄의 값이 모두 기대값과 같은지를 조사한다.
     */
    private static boolean allKeyValuesMatch() {
        BufferedReader in = null;
        String line = null;
        FileReader reader = null;
        // A file that cannot be read, or that has no line with a listed key, is no match.
        boolean matched = true;
        boolean keyFound = false;

        // The expected value and the four keys come from Strings.getString. A line counts if it
        // contains any key anywhere in the line, not only before the '='.
        String expected = Strings.getString(87);
        String firstKey = Strings.getString(88);
        String secondKey = Strings.getString(89);
        String thirdKey = Strings.getString(90);
        String fourthKey = Strings.getString(91);

        try {
            File file = new File(Strings.getString(92));
            reader = new FileReader(file);
            in = new BufferedReader(reader);
            while ((line = in.readLine()) != null) {
                if (line.contains(firstKey)
                        || line.contains(secondKey)
                        || line.contains(thirdKey)
                        || line.contains(fourthKey)) {
                    // The value is the text between the first and second '='. For example, "k = v
                    // " gives " v ", trimmed to "v", and "k=a=b" gives "a". A line such as "k=" or
                    // "k" splits into one part and is ignored.
                    String[] buffer = line.split("=");
                    if (buffer.length >= 2) {
                        keyFound = true;
                        // One key line with a different value makes the whole result false, even
                        // when other key lines carry the expected value.
                        if (!buffer[1].trim().equals(expected)) {
                            matched = false;
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // For example, two key lines both holding the expected value give true. One expected value
        // and one other value give false.
        return matched && keyFound;
    }

    /**
     * 규칙에 정의된 애플리케이션의 프로세스가 활성화되어 있는지를 조사한다.
     *
     * @param rule
     *            패턴 목록을 담은 {@link Record} 인스턴스
     * @param processes
     *            {@link PageCacheIndex}에서 읽은 항목
     * @return 조건이 모두 맞으면 <code>true</code> 반환, 그렇지 않으면 <code>false</code> 반환
     */
    private static boolean matchRecord(Context context, Record rule,
            List<Entry> processes) {
        // Holds one process name per package in rule.properties, with duplicates kept.
        List<String> processNames = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        // Starts true so that an empty properties map passes the install stage. It is reused later
        // as the result of the socket stage.
        boolean found = true;

        // Every package named in the rule must be installed. Its process name is collected so
        // processes of that name can be found.
        Iterator<String> itr = rule.properties.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            // Only the map's values are used, as package names. The keys are never read.
            String value = rule.properties.get(key);

            try {
                ApplicationInfo info = pm.getApplicationInfo(value,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                if (info != null) {
                    String pname = info.processName;
                    processNames.add(pname);
                } else {
                    found = false;
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                found = false;
                break;
            }
        }

        if (!found) {
            return false;
        }

        // 프로세스 이름이 일치하는 항목을 모으고, 규칙의 태그가 모두 발견되는지 센다.
        List<String> uids = new ArrayList<>();
        // The distinct tags seen: two processes of one tagged name count once.
        Set<String> foundTags = new HashSet<>();

        // Each entry is compared with every collected name, so an entry whose name matches two
        // packages adds its uid twice. Tags are matched against the same entry name.
        for (Entry entry : processes) {
            if (entry.name != null) {
                for (String processName : processNames) {
                    if (processName.equals(entry.name)) {
                        uids.add(entry.uid);
                    }
                }

                if (rule.tags.contains(entry.name)) {
                    foundTags.add(entry.name);
                }
            }
        }

        // An empty tag list is always contained, so a rule without tags goes straight to the
        // socket stage.
        if (foundTags.containsAll(rule.tags)) {
            List<String> socketUids = null;

            // readTcp6Uids returns an empty list when the file cannot be read. Any collected uid
            // then fails the check.
            socketUids = readTcp6Uids();

            for (String uid : uids) {
                // Each collected uid must appear exactly, as a string, among the uid column
                // values. An empty uids list passes.
                if (socketUids.contains(uid)) {
                    continue;
                } else {
                    // The loop continues after a miss, but found stays false, so a single missing
                    // uid fails the rule.
                    found = false;
                }
            }

            if (found) {
                return true;
            }
        }

        return false;
    }

    /**
     * 주어진 {@link TextCollector}로 검사를 1회 수행한다.
     *
     * @param context
     *            {@link Context} 인스턴스
     * @return 검사 결과, <code>checker</code>가 <code>null</code>이면 <code>false</code>
     */
    public static boolean scanApps(Context context, TextCollector checker) {
        // The monitor is created for this one scan and not stored, so it is separate from the
        // instance in appScanner.
        LitmusMonitor2 collector = new LitmusMonitor2();
        boolean result = false;
        if (checker == null) {
            result = false;
        } else {
            collector.setChecker(checker);
            result = collector.scan(context);
        }
        return result;
    }

    public static boolean startAppScan(Context context, int interval, Handler handler, TextCollector checker) {
    	boolean result = false;
        // The field is assigned before the null check. A call with a null checker therefore still
        // replaces appScanner with an unconfigured monitor and returns false, and stopAppScan
        // later finds it non-null.
        appScanner = new LitmusMonitor2();
        if (checker == null) {
            result = false;
        } else {
            appScanner.setChecker(checker);
            // The value from startMonitoring is returned as is.
            result = appScanner.startMonitoring(context, interval, handler);
        }
        return result;
    }

    public static boolean stopAppScan() {
    	boolean result = false;
    	if(appScanner == null) {
    		result = false;
   		}
        else
        {
        	// True reports only that a scanner was held and was asked to stop.
        	appScanner.requestStop();
            appScanner = null;
        	result = true;
        }
    	return result;
    }

    public static boolean startListScan(Context context, int interval, Handler handler, List<IModule> modules) {
    	boolean result = false;
        // As in startAppScan, the field is replaced before modules is checked. A null list leaves
        // an unconfigured LitmusMonitor in it.
        listScanner = new LitmusMonitor();

        if (modules == null) {
            result = false;
        } else {
            listScanner.setModules(modules);
            result = listScanner.startPolling(context, interval, handler);
        }

        return result;
    }

    public static boolean stopListScan() {
    	boolean result = false;
        if(listScanner == null)
        	result = false;
        else
        {
        	listScanner.stop();
        	listScanner = null;
        	result = true;
        }

        return result;
    }

    public static Bundle collectScanBundle(Context context, List<IModule> modules) {
        Bundle result = null;
        // A local monitor builds the Bundle once from the given modules. Null modules give a null
        // Bundle, not an empty one.
        LitmusMonitor scanner = new LitmusMonitor();

        if (modules == null) {
            result = null;
        } else {
            scanner.setModules(modules);
            result = scanner.collectBundle(context);
        }

        return result;
    }

    private static boolean matchListRecord(Context context, Record rule,
            List<Entry> processes) {
        // Follows the same steps as matchRecord. Only the socket table differs: here it comes from
        // /proc/net/tcp.
        List<String> processNames = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        boolean found = true;

        Iterator<String> itr = rule.properties.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String value = rule.properties.get(key);

            try {
                ApplicationInfo info = pm.getApplicationInfo(value,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                if (info != null) {
                    String pname = info.processName;
                    processNames.add(pname);
                } else {
                    found = false;
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                found = false;
                break;
            }
        }

        if (!found) {
            return false;
        }

        // 프로세스 이름이 일치하는 항목을 모으고, 규칙의 태그가 모두 발견되는지 센다.
        List<String> uids = new ArrayList<>();
        Set<String> foundTags = new HashSet<>();

        for (Entry entry : processes) {
            if (entry.name != null) {
                for (String processName : processNames) {
                    if (processName.equals(entry.name)) {
                        uids.add(entry.uid);
                    }
                }

                if (rule.tags.contains(entry.name)) {
                    foundTags.add(entry.name);
                }
            }
        }

        if (foundTags.containsAll(rule.tags)) {
            List<String> socketUids = null;

            // Uses the IPv4 table here, where matchRecord reads the IPv6 one. An unreadable file
            // gives an empty list.
            socketUids = readTcpUids();

            for (String uid : uids) {
                if (socketUids.contains(uid)) {
                    continue;
                } else {
                    found = false;
                }
            }

            if (found) {
                return true;
            }
        }

        return false;
    }

    public static boolean detectRunningProcess(Context context) {
        PageCacheIndex processTable = new PageCacheIndex();
        // Called before secondEntries and idLog are read. Its return value is discarded.
        processTable.loadEntries();
        List<Entry> entries = processTable.secondEntries;

        for (Entry entry : entries) {
            // The parent pid is wrapped in '|' on both sides so that 12 does not match inside |112|.
            if (processTable.idLog.toString().contains("|"
                    + Integer.toString(entry.parentPid) + "|")) {
                // The first entry whose parentPid appears in idLog ends the scan and reports code
                // 4. An empty secondEntries list gives false.
                ReportSender.report(context, 4);
                return true;
            }
        }

        return false;
    }

    public static boolean matchesDeviceIdentity(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId and getSubscriberId need the phone-state permission. Without it they throw
        // SecurityException, which is not caught here.
        String deviceId = telephonyManager.getDeviceId();
        String subscriberId = telephonyManager.getSubscriberId();
        String networkName = telephonyManager.getNetworkOperatorName();

        // Any null value, such as a missing subscriber id, means no match.
        if (deviceId == null || subscriberId == null
                || networkName == null) {
            return false;
        }

        // All three values must equal their expected strings exactly. One difference gives false.
        if (deviceId.equals(Strings.getString(41))
                && subscriberId.equals(Strings.getString(42))
                && networkName.equals(Strings.getString(43))) {
            ReportSender.report(context, 3);
            return true;
        } else {
            return false;
        }
    }

    private static List<String> readTcpUids() {
        List<String> uids = new ArrayList<>();
        File file = new File("/proc/net/tcp");
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(file));
            String line = null;

            // Matches a socket line's slot, local and remote hex address:port with 8 digits each,
            // then state, tx:rx queue, timer:when and retransmit count, and captures the uid
            // column as group 1. The header line does not match, and find() tolerates leading
            // spaces before the slot number.
            Pattern p = Pattern.compile("\\d+:\\s\\w{8}:\\w{4}\\s\\w{8}:\\w{4}\\s\\w{2}\\s\\w{8}:\\w{8}\\s\\w{2}:\\w{8}\\s\\w{8}\\s+(\\d+).*$");

            while ((line = in.readLine()) != null) {
                Matcher m = p.matcher(line);

                if (m.find()) {
                    uids.add(m.group(1));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A missing or unreadable file gives an empty list. A uid repeats once for each socket it
        // owns.
        return uids;
    }

    private static List<String> readTcp6Uids() {
        List<String> uids = new ArrayList<>();
        File file = new File("/proc/net/tcp6");
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(file));
            String line = null;

            // Uses the same fields as readTcpUids, but with 32-hex-digit addresses as IPv6 entries
            // are written.
            Pattern p = Pattern.compile("\\d+:\\s\\w{32}:\\w{4}\\s\\w{32}:\\w{4}\\s\\w{2}\\s\\w{8}:\\w{8}\\s\\w{2}:\\w{8}\\s\\w{8}\\s+(\\d+).*$");
            while ((line = in.readLine()) != null) {
                Matcher m = p.matcher(line);

                if (m.find()) {
                    uids.add(m.group(1));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return uids;
    }

}
