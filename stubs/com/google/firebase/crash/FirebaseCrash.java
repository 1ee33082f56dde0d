// Stand-in for Google's Firebase Crash Reporting, a cloud service that is not served: it keeps the
// logged lines and the reported errors for a run to read.
package com.google.firebase.crash;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseCrash {
  public static final List<String> logs = new CopyOnWriteArrayList<>();
  public static final List<Throwable> reports = new CopyOnWriteArrayList<>();

  public static void log(String message) {
    logs.add(message);
  }

  public static void report(Throwable error) {
    reports.add(error);
  }
}
