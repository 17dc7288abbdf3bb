package it.gartevo.mkplayer.view.components.filedlg;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of one kind of FileDlg event. fireEvent hands each listener, in the order they
 * were added, to the given handler.
 */
public class ListenerList<L>
{
  private final List<L> mListeners = new ArrayList<L>();

  public interface FireHandler<L>
  {
    void fireEvent(L listener);
  }

  public void add(L listener)
  {
    mListeners.add(listener);
  }

  public void remove(L listener)
  {
    mListeners.remove(listener);
  }

  public void fireEvent(FireHandler<L> fireHandler)
  {
    for (L listener : mListeners)
    {
      fireHandler.fireEvent(listener);
    }
  }
}
