/*
 * Opens a file-browser dialog at start-up and logs whichever file or directory the user picks.
 */
package it.gartevo.mkplayer.view.components.filedlg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileDlgActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // If this folder does not exist, FileDlg starts at the external storage root instead.
    File path = new File(Environment.getExternalStorageDirectory(), "DIR");
    FileDlg fileDlg = new FileDlg(this, path);
    fileDlg.setFileExt(".txt");
    
    fileDlg.addFileListener(new FileDlg.FileSelectedListener()
    {
      public void fileSelected(File file)
      {
        Log.d(getClass().getSimpleName(), "selected file " + file.toString());
      }
    });
    
    fileDlg.addDirectoryListener(new FileDlg.DirectorySelectedListener()
    {
      public void directorySelected(File directory)
      {
        Log.d(getClass().getName(), "selected dir " + directory.toString());
      }
    });
    
    // Set after setFileExt, so the first listing still shows .txt files; directories only are
    // listed after the user changes directory, but the confirm button appears at once.
    fileDlg.setSelectDirectoryOnly(true);
    fileDlg.showDialog();
  }
}
