/*
 * Shows an editable list of strings that SmartListLabel.GetValues looks up by a key passed in the
 * intent extras, and lets the user add, edit, delete, clear or reset them to a second defaults
 * list. onCreate builds the layout in code and loads both lists, preferring intent extras over
 * saved state. The options menu sends each choice to a dialog method, and its confirm button calls
 * one of the list operations at the end of the class. Those operations change mValuesList in
 * place, move the checked row, refresh the adapter and record mStatus. The current selection lives
 * only in mActivatedPosition, which the menu-enabling rules and the update and delete dialogs
 * read.
 */
package it.gartevo.mkplayer.view.components.smartlabel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.gartevo.mkplayer.R;

import java.util.List;

public class SmartListLabelActivity extends ActionBarActivity {
    /*
        1. add    => STATUS_MODIFIED
        2. reset  => STATUS_RESET
        3. update => STATUS_MODIFIED
        4. delete => STATUS_MODIFIED
     */

    public static final String EMPTY = "";

    /**
     * Bundle keys whose string values are not the lists but keys that SmartListLabel.GetValues
     * resolves into lists; TITLE_ID_KEY instead holds an int string-resource id.
     */
    public static final String VALUES_ID_KEY = "values_id";
    public static final String DEFAULTS_ID_KEY = "defaults_id";
    public static final String TITLE_ID_KEY = "title_id";

    /**
     * Holds the title text itself, so restoring the title needs no resource lookup.
     */
    public static final String TITLE_VALUE_KEY = "title"; // link to getSupportActionBar().getTitle()

    private static final String mTAG = SmartListLabelActivity.class.getSimpleName();


    /**
     * Item ids given to menu.add and matched in onOptionsItemSelected; they must stay distinct
     * from each other and from android.R.id.home, which that switch also handles.
     */
    public static final int MENU_ADD_ID        = 0;
    public static final int MENU_RESET_ID      = 1;
    public static final int MENU_UPDATE_ID     = 2;
    public static final int MENU_DELETE_ID     = 3;
    public static final int MENU_DELETE_ALL_ID = 4;


    /**
     * Values stored in mStatus; which operation sets which value is listed in the comment above.
     */
    public static final int STATUS_NONE     = 0;
    public static final int STATUS_MODIFIED = 1;
    public static final int STATUS_RESET    = -1;

    /**
     * Starts at STATUS_NONE and is overwritten by the last list operation that ran.
     */
    private int mStatus = STATUS_NONE;


    private List<String> mValuesList;
    private List<String> mDefaultsList;

    /**
     * Keys as read back in onRestoreInstanceState; onSaveInstanceState writes them out again under
     * VALUES_ID_KEY and DEFAULTS_ID_KEY.
     */
    private String mValuesKey;
    private String mDefaultsKey;

    private ListView     mListView;
    /**
     * Built fresh by add and update for each dialog, and set back to null by getTextEdited(true)
     * when that dialog closes.
     */
    private EditText     mImputText;
    /**
     * The one record of the checked row, kept by setActivatedPosition; INVALID_POSITION means
     * nothing is selected.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(TITLE_VALUE_KEY, getSupportActionBar().getTitle().toString());
        outState.putString(VALUES_ID_KEY, mValuesKey);
        outState.putString(DEFAULTS_ID_KEY, mDefaultsKey);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each list is reloaded only if its key is in the bundle; otherwise the list set in
        // onCreate is kept.
        if (savedInstanceState.containsKey(VALUES_ID_KEY)) {
            mValuesKey = savedInstanceState.getString(VALUES_ID_KEY);
            mValuesList = SmartListLabel.GetValues(mValuesKey);
        }

        if (savedInstanceState.containsKey(DEFAULTS_ID_KEY)) {
            mDefaultsKey = savedInstanceState.getString(DEFAULTS_ID_KEY);
            mDefaultsList = SmartListLabel.GetValues(mDefaultsKey);
        }

        if (savedInstanceState.containsKey(TITLE_VALUE_KEY)) {
            getSupportActionBar().setTitle(savedInstanceState.getString(TITLE_VALUE_KEY));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The whole screen is built in code: a vertical LinearLayout that fills the window and
        // holds only the ListView.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams linLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(linearLayout, linLayoutParams);


        Bundle bundle = getIntent().getExtras();

        // The values list is required. The intent extras are tried first, then the saved state,
        // and the activity throws if both give null.
        mValuesList = RetrieveList(VALUES_ID_KEY, bundle);
        if (mValuesList == null) {
            mValuesList = RetrieveList(VALUES_ID_KEY, savedInstanceState);
        }
        if (mValuesList == null) {
            throw new IllegalArgumentException("missing list values");
        }

        // The adapter is built over mValuesList itself, so the list operations change that list
        // and then only need notifyDataSetChanged.
        ArrayAdapter<String> adapter = buildArrayAdapter(mValuesList);
        mListView = createListView(adapter);
        linearLayout.addView(mListView);


        // Defaults are optional; a null mDefaultsList keeps the reset menu item disabled in
        // onPrepareOptionsMenu.
        mDefaultsList = RetrieveList(DEFAULTS_ID_KEY, bundle);
        if (mDefaultsList == null) {
            mDefaultsList = RetrieveList(DEFAULTS_ID_KEY, savedInstanceState);
        }

        // -1 means no title resource was given, so the action bar keeps its current title.
        int iTitleId = -1;
        if (bundle.containsKey(TITLE_ID_KEY)) {
            iTitleId = bundle.getInt(TITLE_ID_KEY);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(TITLE_ID_KEY)) {
            iTitleId = savedInstanceState.getInt(TITLE_ID_KEY);
        }
        if (iTitleId != -1) {
            getSupportActionBar().setTitle(getResources().getString(iTitleId));
        }
    }

    //<editor-fold desc="ListView utils">

    protected ListView getListView() {
        return mListView;
    }

    protected ArrayAdapter<String> getAdapter() {
        // The cast holds while createListView receives an ArrayAdapter<String>, as it does in
        // onCreate.
        return mListView == null ? null : (ArrayAdapter<String>)mListView.getAdapter();
    }

    protected ArrayAdapter<String> buildArrayAdapter (List<String> pList) {
        // The activated row layout draws the checked row highlighted, which is how the single
        // selection shows on screen.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_activated_1, pList);

        return adapter;
    }

    protected ListView createListView(ListAdapter pAdapter) {
        ListView listView = new ListView(this);

        // Single choice lets setItemChecked mark one row at a time, matching the single
        // mActivatedPosition.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ViewGroup.LayoutParams lstLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lstLayoutParams);

        listView.setAdapter(pAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // A tap only selects the row; editing or deleting it goes through the menu.
                    setActivatedPosition(position);
                }
            });

        return listView;
    }

    /**
     * Given INVALID_POSITION, it unchecks the row stored in mActivatedPosition; given a real
     * position, it checks that row. Either way the position is stored, and nothing happens before
     * the ListView exists.
     */
    protected void setActivatedPosition(int position) {
        final ListView listView = getListView();

        if (listView != null) {
            if (position == ListView.INVALID_POSITION) {
                listView.setItemChecked(mActivatedPosition, false);
            } else {
                listView.setItemChecked(position, true);
            }

            listView.smoothScrollToPosition(position);
            mActivatedPosition = position;
        }
    }

    /**
     * Resolves a list in two steps: pBundleKey gives a string list key, which GetValues turns into
     * the list. For example, VALUES_ID_KEY mapped to some key returns GetValues of that key.
     * Returns null when the bundle is null or lacks pBundleKey.
     */
    public static List<String> RetrieveList(String pBundleKey, Bundle pBundle) {
        if (pBundle != null) {
            if (pBundle.containsKey(pBundleKey)) {
                String tpListKey = pBundle.getString(pBundleKey);

                return SmartListLabel.GetValues(tpListKey);
            }
        }

        return null;
    }

    //</editor-fold>

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All five items go to the overflow menu; their enabled state is set each time in
        // onPrepareOptionsMenu.
        menu.add(0, MENU_ADD_ID, 0, getResources().getString(R.string.sl_add_item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_RESET_ID, 0, getResources().getString(R.string.sl_reset_items)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_UPDATE_ID, 0, getResources().getString(R.string.sl_update_item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_DELETE_ID, 0, getResources().getString(R.string.sl_delete_item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_DELETE_ALL_ID, 0, getResources().getString(R.string.sl_delete_all_items)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu opens. Reset needs a defaults list, update and delete need a
        // selected row, and delete-all needs a non-empty list. Add is always enabled.
        int position = getCurrentSelection();

        menu.findItem(MENU_RESET_ID).setEnabled(mDefaultsList != null);

        menu.findItem(MENU_UPDATE_ID).setEnabled(position != ListView.INVALID_POSITION);
        menu.findItem(MENU_DELETE_ID).setEnabled(position != ListView.INVALID_POSITION);

        menu.findItem(MENU_DELETE_ALL_ID).setEnabled(mValuesList != null && !mValuesList.isEmpty());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, unknown ids included, is reported as handled by returning true.
        switch (item.getItemId()) {
            case MENU_ADD_ID: add(); break;
            case MENU_RESET_ID: reset(); break;
            case MENU_UPDATE_ID: update(); break;
            case MENU_DELETE_ID: delete(); break;
            case MENU_DELETE_ALL_ID: deleteAll(); break;
            case android.R.id.home: finish(); break;
            default: break;
        }

        return true;
    }

    private void reset() {
        // An empty list has nothing to lose, so the defaults are copied in without asking.
        if (mValuesList.isEmpty()) {
            resetListToDefault();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sl_reset_items))
                    .setMessage(getResources().getString(R.string.sl_reset_items_confirm))
                    .setPositiveButton(getResources().getString(R.string.ok), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            resetListToDefault();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create();
            builder.show();
        }
    }

    /**
     * Returns the typed text. With bClear true it also empties the field and detaches it from the
     * dialog's view tree, then drops the reference, so mImputText is null until add or update
     * builds a new one.
     */
    private String getTextEdited(boolean bClear) {
        CharSequence tpText = mImputText.getText();

        if (bClear) {
            mImputText.setText(EMPTY);

            ViewParent viewParent = mImputText.getParent();
            ((ViewGroup)viewParent).removeView(mImputText);

            mImputText = null;
        }

        return tpText != null ? tpText.toString() : null;
    }

    private int getCurrentSelection() {
        return mActivatedPosition;
    }

    private void delete() {
        int position = getCurrentSelection();

        if (position != ListView.INVALID_POSITION) {

            // The row's text goes into the dialog title, e.g. the delete label, a colon, then the
            // item.
            String tpItem = mValuesList.get(position);
            String tpDialogTitle = String.format("%s: %s", getResources().getString(R.string.sl_delete_item), tpItem);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(tpDialogTitle)
                    .setPositiveButton(getResources().getString(R.string.sl_dialog_ok), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The selection is read again when OK is pressed, not taken from the
                            // position captured above.
                            deleteItem(getCurrentSelection());
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.sl_dialog_cancel), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create();
            builder.show();
        }
    }

    /**
     * Always asks for confirmation, even for an empty list; onPrepareOptionsMenu is what keeps the
     * item disabled then.
     */
    private void deleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.sl_delete_all_item))
                .setPositiveButton(getResources().getString(R.string.sl_dialog_ok), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteAllItems();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.sl_dialog_cancel), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }

    private EditText buildEditText() {
        EditText editText = new EditText(this);
        editText.setSingleLine();

        return editText;
    }

    private void update() {
        // The EditText is built even when no row is selected, in which case no dialog is shown.
        mImputText = buildEditText();

        int position = getCurrentSelection();

        if (position != ListView.INVALID_POSITION) {
            String tpItem = mValuesList.get(position);
            // The field starts with the current text, so the user edits the value instead of
            // retyping it.
            mImputText.setText(tpItem);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.sl_update_item))
                            .setView(mImputText)
                            .setPositiveButton(getResources().getString(R.string.sl_dialog_ok), new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The text is trimmed and blank input is ignored, so "  Rock
                                    // " becomes "Rock" while "   " leaves the row unchanged.
                                    // Either way the EditText is cleared and detached.
                                    String tpText = getTextEdited(true);
                                    if (tpText != null) tpText = tpText.trim();
                                    if (tpText != null && !tpText.isEmpty()) {
                                        updateItem(getCurrentSelection(), tpText);
                                    }

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.sl_dialog_cancel), new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel also detaches the EditText, keeping mImputText
                                    // handling the same on both buttons.
                                    getTextEdited(true);
                                    dialog.dismiss();
                                }
                            });

            builder.create();
            builder.show();
        }
    }

    private void add() {
        mImputText = buildEditText();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.sl_add_item))
                .setView(mImputText)
                .setPositiveButton(getResources().getString(R.string.sl_dialog_save), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same trimming rule as update: an entry of only spaces adds nothing.
                        String tpText = getTextEdited(true);
                        if (tpText != null) tpText = tpText.trim();
                        if (tpText != null && !tpText.isEmpty()) {
                            addItem(tpText);
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.sl_dialog_cancel), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTextEdited(true);
                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }

    //<editor-fold desc="ListView operations">

    private void resetListToDefault() {
        mValuesList.clear();
        mValuesList.addAll(mDefaultsList);

        // The old selection no longer points at a known value after the list is replaced, so it is
        // cleared.
        setActivatedPosition(ListView.INVALID_POSITION);

        ArrayAdapter<String> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        mStatus = STATUS_RESET;
    }

    /**
     * The edited row stays selected and is scrolled into view.
     */
    private void updateItem(int pPosition, String pValue) {
        mValuesList.set(pPosition, pValue);
        setActivatedPosition(pPosition);

        ArrayAdapter<String> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        mStatus = STATUS_MODIFIED;
    }

    private void deleteItem(int pPosition) {
        // Rows after pPosition move up by one, so the selection is cleared instead of being left
        // on a shifted row.
        mValuesList.remove(pPosition);

        setActivatedPosition(ListView.INVALID_POSITION);

        ArrayAdapter<String> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        mStatus = STATUS_MODIFIED;
    }

    private void deleteAllItems() {
        // Empties the list; onPrepareOptionsMenu will then disable delete-all until an item is
        // added.
        mValuesList.clear();

        setActivatedPosition(ListView.INVALID_POSITION);

        ArrayAdapter<String> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        mStatus = STATUS_MODIFIED;
    }

    private void addItem(String pItem) {
        // The new item goes at the end and becomes the selection; a list of 3 items gets the new
        // one at index 3, and that row is checked and scrolled to.
        mValuesList.add(pItem);
        setActivatedPosition(mValuesList.size() - 1);

        ArrayAdapter<String> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        mStatus = STATUS_MODIFIED;
    }

    //</editor-fold>

}
