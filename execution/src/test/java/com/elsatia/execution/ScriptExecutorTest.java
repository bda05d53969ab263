/*
 * Tests script executors obtained from a running task. Groovy and JavaScript scripts see the
 * values put into their executor's engine bindings, and the same language and script return the
 * same executor instance. Failures come back as ExecutionException with the interpreter's message
 * and line. A blank script fails on reset, getEngine and execute with one fixed message.
 */
package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptExecutorTest {

  @Test
  void groovyAndJavaScriptRunWithTheBindingsOfTheirEngine() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      List<Object> out = new ArrayList<>();
      engine.process("p", task -> {
        for (String language : List.of("groovy", "javascript")) {
          // The same text is valid Groovy and JavaScript: it calls add on the bound list with the
          // bound name and "!".
          String script = "out.add(name + '!')";
          ScriptExecutor executor = task.getScriptExecutor(language, script, true);
          executor.getEngine().put("out", out);
          executor.getEngine().put("name", language);
          executor.execute();
          // A second request for the same language and script gives back the executor already
          // made.
          assertSame(executor, task.getScriptExecutor(language, script, true));
        }
      });
      engine.start();
      ProcessPropertiesTest.runOk(engine, "p");
      assertEquals(List.of("groovy!", "javascript!"), out);
    }
  }

  @Test
  void aFailingScriptReportsItsMessageAndLine() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      engine.process("p", task -> {
        String groovyMissing = failure(task, "groovy", "def a = 1\nundefinedThing.call()");
        assertTrue(groovyMissing.startsWith("No such property: undefinedThing"), groovyMissing);
        // Groovy runtime messages end with " (in groovy script)".
        assertTrue(groovyMissing.endsWith(" (in groovy script)"), groovyMissing);
        String groovySyntax = failure(task, "groovy", "def a = 1\n}}}");
        assertTrue(groovySyntax.contains("Unexpected input") && groovySyntax.contains("@ line 2"), groovySyntax);
        String js = failure(task, "javascript", "var a = 1\nundefinedThing.call()");
        assertTrue(js.contains("\"undefinedThing\" is not defined") && js.contains("line number 2"), js);
        // A script of only whitespace counts as empty.
        ExecutionException empty = assertThrows(ExecutionException.class, () -> task.getScriptExecutor("groovy", " \n", true).reset());
        assertEquals("The custom script to be executed is empty.", empty.getMessage());
        assertThrows(ExecutionException.class, task.getScriptExecutor("groovy", " \n", true)::getEngine);
        assertEquals("The custom script to be executed is empty.", failure(task, "groovy", " \n"));
      });
      engine.start();
      ProcessPropertiesTest.runOk(engine, "p");
    }
  }

  /**
   * Returns the message of the ExecutionException thrown when the script runs.
   */
  private static String failure(ExecutionTask task, String language, String script) {
    return assertThrows(ExecutionException.class, () -> task.getScriptExecutor(language, script, true).execute()).getMessage();
  }
}
