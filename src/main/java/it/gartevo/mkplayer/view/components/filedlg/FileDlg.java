package it.gartevo.mkplayer.view.components.filedlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**A smart browser dialog for selecting a file or a directory*/
public class FileDlg
{
  public static final String PARENT_DIR = "..";
  /**
   * Resolved once, when the class is loaded.
   */
  public final static File DefaultRootDir = Environment.getExternalStorageDirectory();

  private final String mTAG = getClass().getName();
  private String[] mFileNames;
  private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
  private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
  private boolean mShowHiddenFiles = false;
  private String mFileExt;
  private String mDirSelectionConfirmTitle = "Select directory";

  private final Context mContext;
  private File mCWDir;
  private boolean mSelectDirectoryOnly;
  
  /**
   * @param pContext Context.
   */
  public FileDlg(Activity pContext)
  {
	  this(pContext, FileDlg.DefaultRootDir, false);
  }
  
  /**
   * @param pContext Context.
   * @param pInitialPath Initial path.
   */
  public FileDlg(Activity pContext, File pInitialPath)
  {
	  this(pContext, pInitialPath, false);
  }

  /**
   * @param pContext Context.
   * @param pInitialPath Initial path.
   * @param pSelectDirectoryOnly Indicates if selecting only directories is allowed.
   */
  public FileDlg(Activity pContext, File pInitialPath, boolean pSelectDirectoryOnly)
  {
    mContext = pContext;
    // A missing initial path falls back to the default root. The listing is built here, with the
    // filter settings current at construction, and again when the file extension is set.
    mCWDir = pInitialPath.exists() ? pInitialPath : FileDlg.DefaultRootDir;
    mSelectDirectoryOnly = pSelectDirectoryOnly;
    loadFileList();
  }

  /**
   * @return Dialog instance.
   */
  public Dialog createFileDlg()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

    builder.setTitle(mCWDir.getPath());
    if (mSelectDirectoryOnly)
    {
      builder.setPositiveButton(mDirSelectionConfirmTitle, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Log.d(mTAG, "path: " + mCWDir.getPath());
          fireDirectorySelectedEvent(mCWDir);
          dialog.dismiss();
        }
      });
    }
    // Row indexes map into mFileNames as it was when this dialog was built.
    builder.setItems(mFileNames, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        String fileChosen = mFileNames[which];
        File chosenFile = getChosenFile(fileChosen);
        // ".." is only listed when a parent exists, so the parent returned for it is never null
        // and is a directory.
        if (chosenFile.isDirectory())
        {
          // Changing directory rebuilds the listing with the current filter and replaces this
          // dialog with a new one.
          mCWDir = chosenFile;
          loadFileList();

          dialog.cancel();
          dialog.dismiss();
          showDialog();
        }
        else
        	fireFileSelectedEvent(chosenFile);
      }
    });

    return builder.show();
  }

  /**
   * @return Current selection confirmation title for directory selection.
   */
  public String getDirSelectionConfirmTitle()
  {
    return mDirSelectionConfirmTitle;
  }

  /**
   * @param pDirSelectionConfirmTitle Current selection confirmation title.
   */
  public void setDirSelectionConfirmTitle(String pDirSelectionConfirmTitle)
  {
    this.mDirSelectionConfirmTitle = pDirSelectionConfirmTitle;
  }

  /**
   * @return Indicates if hidden files will be shown.
   */
  public boolean isShowHiddenFiles()
  {
    return mShowHiddenFiles;
  }

  /**
   * @param pShowHiddenFiles Indicates if hidden files will be shown.
   */
  public void setShowHiddenFiles(boolean pShowHiddenFiles)
  {
    this.mShowHiddenFiles = pShowHiddenFiles;
  }

  /**
   * @param listener File selection listener.
   */
  public void addFileListener(FileSelectedListener listener)
  {
    fileListenerList.add(listener);
  }

  /**
   * @param listener File selection listener.
   */
  public void removeFileListener(FileSelectedListener listener)
  {
    fileListenerList.remove(listener);
  }

  /**
   * @param selectDirectoryOption Option that indicates if only directories can be selected.
   */
  public void setSelectDirectoryOnly(boolean selectDirectoryOption)
  {
    this.mSelectDirectoryOnly = selectDirectoryOption;
  }

  /**
   * @param listener Directory selection listener.
   */
  public void addDirectoryListener(DirectorySelectedListener listener)
  {
    dirListenerList.add(listener);
  }

  /**
   * @param listener Directory selection listener.
   */
  public void removeDirectoryListener(DirectorySelectedListener listener)
  {
    dirListenerList.remove(listener);
  }

  /** Show file dialog. */
  public void showDialog()
  {
    createFileDlg().show();
  }

  /**
   * @param pFile File.
   */
  private void fireFileSelectedEvent(final File pFile)
  {
	  fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>()
      {
        public void fireEvent(FileSelectedListener listener)
        {
          listener.fileSelected(pFile);
        }
      });
  }

  /**
   * @param pFile File
   */
  private void fireDirectorySelectedEvent(final File pFile)
  {
	  dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>()
      {
        public void fireEvent(DirectorySelectedListener listener)
        {
          listener.directorySelected(pFile);
        }
      });
  }
  
  /**
   * Build File filter.
   */
  protected FilenameFilter buildFilenameFilter()
  {
	  FilenameFilter filter = new FilenameFilter()
	  {
		  public boolean accept(File dir, String filename)
		  {
          File sel = new File(dir, filename);
          // Unreadable entries are always dropped. In directory-only mode, every readable
          // directory is kept, hidden or not. Otherwise hidden files need mShowHiddenFiles. Only
          // the file name is lowercased, so the extension must be given in lowercase. Directories
          // pass the extension test so the user can still navigate.
          boolean showReadableFile = sel.canRead() &&
          	(mSelectDirectoryOnly ? 	//Selection of directories or files get based on selection option
          		sel.isDirectory() :
          			(mShowHiddenFiles || !sel.isHidden()) &&
          			(mFileExt == null || filename.toLowerCase().endsWith(mFileExt) || sel.isDirectory())
	        );
          return showReadableFile;
	    	}
	  };
	  return filter;
  }
  
  private void loadFileList()
  {
	  // A fresh filter is built on each load. Other settings changed after construction apply
	  // from the next change of directory; a new file extension applies at once.
	  mFileNames = LoadFiles(mCWDir, buildFilenameFilter());
  }
  
  public static final String[] LoadFiles(File pDir, FilenameFilter pFilter)
  {
	  List<String> files = new ArrayList<String>();
	  if(pDir.exists())
	  {
	      // The root has no ".." entry.
	      if(pDir.getParentFile() != null)
	    	  files.add(FileDlg.PARENT_DIR);
	      
	      //Listing returns null for unreadable directories
	      String[] names = pFilter == null ? pDir.list() : pDir.list( pFilter );
	      if(names != null)
	    	  files.addAll(Arrays.asList( names ));
	  }
	  // A missing or unreadable directory gives just ".." or an empty array. Names keep the order
	  // File.list returns.
	  return files.toArray(new String[files.size()]);
  }

  /**
   * @param pSelectedFileName name of selected file
   * @return new file instance
   */
  private File getChosenFile(String pSelectedFileName)
  {
    // File.list never returns "." or "..", so this name can only come from the added parent entry.
    if (pSelectedFileName.equals(PARENT_DIR))
    {
      return mCWDir.getParentFile();
    }
    else
    {
      return new File(mCWDir, pSelectedFileName);
    }
  }

  /**
   * Set file extension to filter by.
   * @param pFileExt File extension.
   */
  public void setFileExt(String pFileExt)
  {
    mFileExt = pFileExt;
    loadFileList();
  }

  /**
   * Interface to implement to get file selected events.
   */
  public interface FileSelectedListener
  {
    void fileSelected(File pFile);
  }

  /**
   * Interface to implement to get directory selected events.
   */
  public interface DirectorySelectedListener
  {
    void directorySelected(File pDirectory);
  }
}
