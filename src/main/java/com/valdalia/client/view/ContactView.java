/*
 * Drives the contacts tab: it binds a search box, a clear button and a list view from the hosting
 * activity and fills the list through a ContactAdapter. init() must run first, because it looks up
 * the widgets and attaches the text watcher that later calls rely on. An empty search box reloads
 * the full friend list, and any other text replaces the list data with matches for that key.
 * updateMyNewSetting separately copies pending temporary profile values on the app object onto its
 * user record.
 */
package com.valdalia.client.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Maps;
import com.valdalia.client.widget.ContactAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactView {

    private static final String TAG = "ContactView";
    private ContactAdapter contactAdapter;
    private Activity activity;
    private EditText tvSearchKey;
    private ListView contactList;
    private ImageButton btnClear;
    private ValdaliaApp app;
    private InputMethodManager ime;
    private ImageView myIcon;

    public ContactView(Activity activity, ValdaliaApp systemInfo) {
        this.activity = activity;
        app = systemInfo;
        ime = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    public void init() {
        initSearchView();
    }

    /**
     * Needs init() to have run, since it reads tvSearchKey and sets the adapter on contactList.
     */
    public void updateView() {
        initContactView();
    }

    private void initSearchView() {

        tvSearchKey = ((EditText) activity.findViewById(R.id.tabcontact_searchvalue));
        btnClear = ((ImageButton) activity
                .findViewById(R.id.tabcontact_clear));

        tvSearchKey.addTextChangedListener(new TextWatcher() {

            // Fires after every edit, including the setText("") in clearSearchKey. Typing "an",
            // for example, shows the clear button and calls updateContact("an").
            @Override
            public void afterTextChanged(Editable s) {
                String key = tvSearchKey.getText().toString();

                if ("".equals(key)) {
                    updateView();
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                    updateContact(key);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        contactList = ((ListView) findViewById(R.id.tabcontact_listview));
    }

    private void initContactView() {
        String keyword = tvSearchKey.getText().toString();
        if ("".equals(keyword)) {
        }

        ArrayList<HashMap<String, Object>> contactMaps = Maps.getFriendsOnMap(1);
        // The adapter is created once and set on the list; later reloads only swap its data.
        if (contactAdapter == null) {
            // The seven Maps keys and seven view ids are listed in matching order, so keep both
            // arrays aligned when adding a column.
            contactAdapter = new ContactAdapter(activity,
                contactMaps,
                R.layout.contactitem, 
                new String[] {Maps.UID, Maps.NAME, Maps.FEELING, Maps.ICON, Maps.OPENTOME, Maps.OPENTOIT, Maps.NOTOPENTOME},
                new int[] { R.id.contactitem_phone, R.id.contactitem_name, R.id.contactitem_feeling,
                        R.id.contactitem_icon, R.id.contactitem_opentome, R.id.contactitem_opentoshe, R.id.contactitem_notopentome });

            contactList.setAdapter(contactAdapter);
        } else {
            contactAdapter.setDataResource(contactMaps);
        }
    }

    /**
     * Empty text fires the watcher, which reloads the full list and hides the button; the keyboard
     * is then closed using the search box's window token.
     */
    public void clearSearchKey() {
        if (tvSearchKey != null) {
            tvSearchKey.setText("");
        }
        btnClear.setVisibility(View.GONE);
        ime.hideSoftInputFromWindow(tvSearchKey.getWindowToken(), 0);
    }

    /**
     * Each temporary value is applied only when non-null, so an unset one leaves the user's
     * current value unchanged.
     */
    public void updateMyNewSetting() {
        if (app.getTmpFeeling() != null) {
            app.getUser_2().setFeeling(app.getTmpFeeling());
        }
        if (app.getTmpIconUrl() != null) {
            app.getUser_2().setIcon(app.getTmpIconUrl());
        }
        if (app.getTmpNick() != null) {
            app.getUser_2().setNickName(app.getTmpNick());
        }
    }

    /**
     * Does nothing until updateView has created the adapter, so keys typed before that filter
     * nothing.
     */
    private void updateContact(String key) {
        if (contactAdapter != null) {
            ArrayList<HashMap<String, Object>> contactMaps = Maps.createContactMaps(key);

            contactAdapter.setDataResource(contactMaps);
        }
    }

    private View findViewById(int id){
        return activity.findViewById(id);
    }
}
