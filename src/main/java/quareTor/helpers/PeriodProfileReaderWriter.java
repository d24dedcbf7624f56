package quareTor.helpers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javafx.scene.control.Label;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class is writer or reader operation for file.
 */
public class PeriodProfileReaderWriter {
  private String filePath;
  private String filePathSpecialData;
  private Label label;
  /**
   * Result of the last read or write; stays false until an operation succeeds.
   */
  private boolean successful;


  public PeriodProfileReaderWriter() {
  }

  public PeriodProfileReaderWriter(Label label) {
    this.label = label;
  }

  /**
   * This method write input JSONObject (js) to the file (Path = filePath)
   */
  public void writeData(JSONObject js, String filePath) {
    // A key consisting of a single space is dropped before writing.
    if(js.has(" ")) {
      js.remove(" ");
    }

    try (PrintWriter pw = new PrintWriter(filePath)) {
      pw.write(js.toString());
      pw.flush();
      successful = true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      System.err.println("File not Exist");
      // label is null when the no-argument constructor was used, so this line would then throw.
      label.setText("File not Exist");
      successful = false;
    }
  }
  /**
   * This method read file with path(filePath) and return JSONObject of read data
   * @return  JSONObject
   */
  public JSONObject readData(String filePath) {
    JSONObject js = new JSONObject();

    try(FileInputStream is = new FileInputStream(filePath)) {
      try(FileReader fr = new FileReader(filePath);
          BufferedReader bufferedReader = new BufferedReader(fr);) {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while((line = bufferedReader.readLine()) != null) {
          stringBuilder.append(line);
        }
        String text = stringBuilder.toString();
        // An empty file returns an empty JSONObject and leaves successful unchanged.
        if (!text.equals("")) {
          JSONTokener tokener = null;
          try {
            // Parses from the separate stream "is", which the line reader did not consume, so it
            // still starts at the beginning of the file.
            tokener = new JSONTokener(is);
            js = new JSONObject(tokener);
            successful = true;
          } catch (JSONException e) {
            // A parse error sets successful to false and returns an empty object.
            e.printStackTrace();
            successful = false;
          }
        }
      }
    } catch (IOException e) {
      System.err.println("Cannot read file");
      label.setText("Cannot read file");
      successful = false;
    }
    return js;
  }

  /**
   * This method return is read/write operation successful
   * @return boolean
   */
  public boolean isSuccessful() {
    return successful;
  }
}
