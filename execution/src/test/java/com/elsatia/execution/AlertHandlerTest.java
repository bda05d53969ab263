/*
 * Checks that the alert handler named by a container property turns SEVERE records logged during
 * an execution into pipe-separated sync log lines. The WARNING record must add no line.
 */
package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AlertHandlerTest {

  @Test
  void severeRecordsOfAnExecutionAppendSyncLogLines() throws Exception {
    // The default locale is forced to US so the AM/PM marker matches. The finally block restores
    // it even when an assertion fails.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.US);
    try (TestEngine engine = new TestEngine("com.elsatia.container.alertHandlerClass",
        "com.elsatia.execution.QuickBaseMSAAlertHandler")) {
      // Both SEVERE records carry 15:00 today in the default zone, so the expected timestamp is
      // known before the run.
      long threePm = LocalDate.now().atTime(15, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
      engine.process("alerting", task -> {
        LogRecord plain = new LogRecord(Level.SEVERE, "disk full");
        plain.setMillis(threePm);
        task.getBaseLogger().log(plain);
        LogRecord failed = new LogRecord(Level.SEVERE, "A");
        // With a three-level cause chain, the expected line joins the messages as "A -- Caused by:
        // B -- Caused by: C".
        failed.setThrown(new RuntimeException("A", new IOException("B", new IllegalStateException("C"))));
        failed.setMillis(threePm);
        task.getBaseLogger().log(failed);
        task.getBaseLogger().warning("only a warning");
      });
      engine.start();
      String id = engine.run("alerting").getRecord().getId();

      // Example: a record at 15:00 formats as the MM-dd-yyyy date followed by " 03:00 PM".
      String date = new SimpleDateFormat("MM-dd-yyyy").format(new Date(threePm)) + " 03:00 PM";
      List<String> lines = Files.readAllLines(new File(engine.account.getAccountDirectory(), "Sync Log/synclog.txt").toPath());
      assertEquals(List.of(
          id + "||Master|||disk full|0|0|0|0|1|0|" + date + "|",
          id + "||Master|||A -- Caused by: B -- Caused by: C|0|0|0|0|1|0|" + date + "|"), lines);
    } finally {
      Locale.setDefault(locale);
    }
  }
}
