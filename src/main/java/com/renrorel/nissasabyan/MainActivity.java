/*
 * Builds a one-column list of nine titles in code, with no layout file, and routes each tap by its
 * row. Rows 0 to 7 start the matching screen and row 8 runs the store link.
 */
package com.renrorel.nissasabyan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the eight audio screens and the store link; a tap opens the entry. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds class names only, in row order; they must stay aligned with the first eight entries of
     * TITLES.
     */
    private static final String[] SCREENS = {"Audio250030", "Audio250031", "Audio250032",
            "Audio250033", "Audio250035", "Audio250037", "Audio250039", "Audio250041"};
    /** The screens' titles, then the store link's. */
    private static final int[] TITLES = {R.string.Audio250030_activity_title,
            R.string.Audio250031_activity_title, R.string.Audio250032_activity_title,
            R.string.Audio250033_activity_title, R.string.Audio250035_activity_title,
            R.string.Audio250037_activity_title, R.string.Audio250039_activity_title,
            R.string.Audio250041_activity_title, R.string.Market208707_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            // Resource ids become strings here because ArrayAdapter shows each element's
            // toString().
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < SCREENS.length) {
            // The class is looked up as the app's package name plus the entry, for example
            // "com.renrorel.nissasabyan.Audio250030", so the screens must sit in a package named
            // like the app id.
            startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
        } else {
            new Market208707().runIntent(this);
        }
    }
}
