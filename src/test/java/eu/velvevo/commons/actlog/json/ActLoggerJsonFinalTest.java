/*
 * Logs one activity with ActLoggerJsonFinal and checks the JSON entry its output receives: the
 * type's IRI under evt, then the @ActLogField values of the type and of the extra object.
 */
package eu.velvevo.commons.actlog.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.stream.chars.IClob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;

class ActLoggerJsonFinalTest {

  static class InstallType extends ActLogType {
    @ActLogField("user")
    String fUser = "alice";

    InstallType() {
      super("urn:act:install");
    }

    /**
     * Annotated methods are read as well as fields, and the value 3 comes out as a JSON number.
     */
    @ActLogField("size")
    int getSize() {
      return 3;
    }
  }

  static class Pack {
    @ActLogField("pack")
    String fCode = "p1";
  }

  @Test
  void writesOneEntryWithIriAndAnnotatedProps() {
    List<String> vEntries = new ArrayList<>();
    ActLoggerJsonFinal vLogger = new ActLoggerJsonFinal();
    vLogger.setOutput(new ActLoggerJsonFinal.IActLogJsonOutput() {
      @Override
      public void writeEntryLog(IActLogType pType, IClob pClob, IJsonSerializer pJson) {
        // Ends the entry's object before the text is read, so the clob holds the complete object
        // expected below.
        pJson.endObject();
        vEntries.add(pClob.toString());
      }

      @Override
      public void startActLogger() {
      }

      @Override
      public void stopActLogger() {
      }
    });
    vLogger.logActivity(new InstallType(), new Pack(), null);
    // The order is evt first, then the type's field and method, then the field of Pack.
    assertEquals(List.of("{\"evt\":\"urn:act:install\",\"user\":\"alice\",\"size\":3,\"pack\":\"p1\"}"), vEntries);
  }
}
