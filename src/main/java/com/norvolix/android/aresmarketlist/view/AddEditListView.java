/*
 * Screen that creates, edits or copies a market list. onCreate reads the mode and an optional
 * parcelled list from the intent extras, then fills a market spinner. The spinner holds the
 * markets in sorted order, followed by an add-market entry. The purchase date is held as the text
 * of a button that opens a date picker. On OK, save() writes through MarketListManager and the
 * list goes back as the activity result. The fields _mode, _marketList, _lastMarket and dateFormat
 * are shared by onCreate, the listeners and save().
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.MarketManager;
import com.norvolix.android.aresmarketlist.domain.Market;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.sql.Date;
import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AddEditListView extends BaseFragmentActivity {

    /**
     * Mode values come from the "MODE" extra. Insert and copy both write a new record; only update
     * passes the pre-edit state to MarketListManager.update.
     */
    public static final int MODE_INSERT = 0;
    public static final int MODE_UPDATE = 1;
    public static final int MODE_COPY = 2;

    private int _mode;
    /**
     * Last spinner position that was a real market, so picking the trailing add-market entry can
     * snap back to it.
     */
    private int _lastMarket = -1;
    /**
     * Null when no list was passed in, or after save() found an empty description. The OK handler
     * uses null to choose RESULT_CANCELED.
     */
    private MarketList _marketList = null;
    private ArrayAdapter<Market> _marketAdapter = null;

    private Button btPurchaseDate;
    private EditText etDescription;
    private Spinner cbMarket;
    /**
     * Locale date format used both to display the purchase date on the button and to parse that
     * text back in the click listener and in save().
     */
    private DateFormat dateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_list_view);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        TextView tvTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.title_view, null);
        tvTitle.setText(getString(R.string.list_edit_view_title));
        getSupportActionBar().setCustomView(tvTitle, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ConfigureAdmob();

        btPurchaseDate = (Button) findViewById(R.id.purchaseDateButton);
        etDescription = (EditText) findViewById(R.id.listDescriptionEditText);
        cbMarket = (Spinner) findViewById(R.id.marketSpinner);

        dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

        long idMarketSearch = 0;

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Bundle.getInt returns 0 when the key is absent, which is MODE_INSERT.
        _mode = b.getInt("MODE");

        if (b.containsKey("net.ares.android.marketlist.domain.marketlist")) {
            _marketList = b.getParcelable("net.ares.android.marketlist.domain.marketlist");
            // In insert mode the passed list's market is ignored, so idMarketSearch stays 0 and
            // the search below looks for the id-0 market, which sorting puts first.
            if ((_mode == MODE_UPDATE) || (_mode == MODE_COPY)) {
                if (_marketList.getMarket() != null) {
                    idMarketSearch = _marketList.getMarket().getId();
                }
            }
        }

        _marketAdapter = new ArrayAdapter<Market>(this,  android.R.layout.simple_spinner_item);
        _marketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fillMarketAdapter(_marketAdapter);

        cbMarket.setAdapter(_marketAdapter);
        if (_marketAdapter.getCount() > 0) {
            int pos = 0;
            // Linear search by id; with no match, position 0 is kept. For example, [id 0, id 5, id
            // 3, add entry] with a list on market 3 selects position 2.
            for (int i=0; i<_marketAdapter.getCount(); i++) {
                if (_marketAdapter.getItem(i).getId() == idMarketSearch) {
                    pos = i;
                    break;
                }
            }

            cbMarket.setSelection(pos);
            cbMarket.setTag(pos);
        }
        // Taken after setSelection so that the first pick of the add entry has a real position to
        // return to.
        _lastMarket = cbMarket.getSelectedItemPosition();

        cbMarket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void 
                onItemSelected(
                    AdapterView<?> parentView,
                    View selectedItemView,
                    int position, long id) {

                // The last entry is the "add market" item: restore the previous selection and open the dialog
                if (position == (_marketAdapter.getCount() - 1)) {
                    // Reverting first keeps the add entry from staying selected, since save()
                    // reads getSelectedItem() as the list's market.
                    cbMarket.setSelection(_lastMarket);
                    showEditDescriptionDialog();
                }
                else {
                    _lastMarket = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        if (_marketList != null) {
            etDescription.setText(_marketList.getDescription());
        }
        if (_mode == MODE_UPDATE) {
            // Update mode shows the stored date string, converted through Utils; insert and copy
            // start at today.
            btPurchaseDate.setText(dateFormat.format(Utils.convertStringToDate(_marketList.getPurchaseDate())));
        }
        else {
            Date now = new java.sql.Date(System.currentTimeMillis());
            btPurchaseDate.setText(dateFormat.format(now));
        }
        btPurchaseDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                java.util.Date date = new java.sql.Date(System.currentTimeMillis());
                try {
                    // If the button text does not parse, the picker opens on the current date
                    // instead.
                    date = dateFormat.parse(((Button)view).getText().toString());
                }
                catch (ParseException e){
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar.MONTH is zero-based, as DatePickerDialog expects, and Calendar.DATE is
                // the day of the month.
                DatePickerDialog dlg = new DatePickerDialog(AddEditListView.this, _dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                dlg.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ac_menu_ok_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Finishing without setResult leaves the activity's default result of RESULT_CANCELED.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            // save() runs first. It sets _marketList to null on an empty description, so an empty
            // description ends as RESULT_CANCELED with no record written.
            case R.id.menu_ok:
                save();
                Intent resultOk = new Intent();
                if (_marketList != null) {
                    Bundle b = new Bundle();
                    b.putParcelable("net.ares.android.marketlist.domain.marketlist", _marketList);
                    resultOk.putExtras(b);
                    setResult(RESULT_OK, resultOk);
                }
                else {
                    setResult(RESULT_CANCELED, resultOk);
                }
                finish();
                ret = true;
                break;
            case R.id.menu_cancel:
                Intent resultCancel = new Intent();
                setResult(RESULT_CANCELED, resultCancel);
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private DatePickerDialog.OnDateSetListener _dateSetListener =
        new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view,
                             int year, int monthOfYear,
                             int dayOfMonth) {

            // GregorianCalendar also takes a zero-based month, so the picker's monthOfYear passes
            // through unchanged.
            btPurchaseDate.setText(dateFormat.format(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime()));
        }
    };

    /**
     * Writes only when the description is non-empty. Insert mode replaces any parcelled list with
     * a fresh MarketList before the fields are filled.
     */
    private void save() {
        if (!etDescription.getText().toString().equals("")) {
            if (_mode == MODE_INSERT) {
                _marketList = new MarketList("");
            }

            // Cloned before any field changes, so update receives the values the record had before
            // this edit.
            MarketList oldMarketList = (MarketList)_marketList.clone();
            MarketListManager mng = new MarketListManager(getBaseContext());
            // A selected market with a negative id is stored as Market(0L, "") instead of the
            // selected object.
            if (((Market)cbMarket.getSelectedItem()).getId() < 0) {
                _marketList.setMarket(new Market(0L, ""));
            }
            else {
                _marketList.setMarket((Market)cbMarket.getSelectedItem());
            }

            _marketList.setDescription(etDescription.getText().toString());

            java.util.Date date = new java.sql.Date(System.currentTimeMillis());
            try {
                // A parse failure keeps the current time as the purchase date. The date is stored
                // as a string through Utils.
                date = dateFormat.parse(btPurchaseDate.getText().toString());
            }
            catch (ParseException e){
            }
            _marketList.setPurchaseDate(Utils.convertDateToString(date));

            // Copy mode inserts a new record and leaves the source list untouched. The copy is a
            // list to shop, even when its source was checked out.
            if ((_mode == MODE_INSERT) || (_mode == MODE_COPY)) {
                // Copy mode inserts a new record and forces finished to false.
                _marketList.setFinished(false);
                mng.insert(_marketList);
            }
            else {
                mng.update(_marketList, oldMarketList);
            }
        }
        else {
            _marketList = null;
        }
    }

    private void fillMarketAdapter(ArrayAdapter<Market> adapter) {
        MarketManager cm = new MarketManager(this);
        ArrayList<Market> markets = cm.getMarketArrayList();

        // Sorted before adding, and the add-market entry is appended after the loop.
        // onItemSelected depends on that entry being at getCount() - 1.
        orderMarketItems(markets);
        for (int i=0; i<markets.size(); i++) {
            adapter.add(markets.get(i));
        }
        adapter.add(new Market(getString(R.string.market_add_spinner)));
    }

    private void orderMarketItems(ArrayList<Market> list) {
        final Collator collator = Collator.getInstance(Locale.getDefault());

        Collections.sort(list, new Comparator<Market>() {

            @Override
            public int compare(Market o1, Market o2) {

                    // A market with id 0 sorts ahead of every other; the rest sort by description
                    // with the default-locale Collator. For example, ids 0 "None", 4 "Beta", 2
                    // "alpha" order as None, alpha, Beta.
                    return (o1.getId() == 0) ? -1 : ((o2.getId() == 0) ? 1 : collator.compare(o1.getDescription(), o2.getDescription()));
                }
            }
        );
    }

    /**
     * Asks for a new market name. A non-empty name is inserted, the adapter is rebuilt so the
     * market lands in sorted order, and the spinner is moved to it.
     */
    private void showEditDescriptionDialog() {
        FragmentManager fm = getSupportFragmentManager();

        EditDescriptionDialogFragment editDescriptionDialog = new EditDescriptionDialogFragment();
        editDescriptionDialog.setTitle(getString(R.string.market_add));
        editDescriptionDialog.setDescription("");
        editDescriptionDialog.setOnConfirmClickListener(new EditDescriptionDialogFragment.OnDescriptionChangedDialogListener() {

            @Override
            public void DescriptionChanged(String text) {

                // An empty name adds nothing and leaves the spinner as reverted in onItemSelected.
                if (!text.equals("")) {
                    Market item = new Market(text);
                    MarketManager mgm = new MarketManager(getBaseContext());

                    mgm.insert(item);
                    // Clearing before refilling avoids duplicate rows and a second add-market
                    // entry.
                    _marketAdapter.clear();
                    fillMarketAdapter(_marketAdapter);

                    int idx = -1;
                    for (int i=0; i<_marketAdapter.getCount(); i++) {
                        // Matched by the id the Market object holds after insert. With no match,
                        // idx stays -1 and the selection is left unchanged.
                        if (_marketAdapter.getItem(i).getId() == item.getId()) {
                            idx = i;
                            break;
                        }
                    }

                    if (idx >= 0) {
                        Spinner cb = (Spinner)findViewById(R.id.marketSpinner);
                        cb.setSelection(idx);
                        cb.setTag(idx);
                    }
                    _marketAdapter.notifyDataSetChanged();
                }
            }
        });
        // The fragment is shown under the tag "frame" through the support FragmentManager.
        editDescriptionDialog.show(fm , "frame");
    }
}
