/*
 * Shows one list row for each entry of SECTIONS and starts the matching section activity when a
 * row is tapped. The rows, the titles and the screens list all come from the same LinkedHashMap,
 * which keeps insertion order, so a row position indexes both the titles and the classes.
 */
package com.prideno.sabaatiton;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the audio sections by title and opens the one chosen. The sections' screens
 * name this class in R.array.activity_000_classes, so Up returns here.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The section screens in the order listed, each with its title.
     */
    private static final Map<Class<?>, Integer> SECTIONS = new LinkedHashMap<>();

    static {
        // One line a section: SECTIONS.put(AudioNNNNNN.class, R.string.AudioNNNNNN_activity_title);
        SECTIONS.put(Audio561133.class, R.string.Audio561133_activity_title);
        SECTIONS.put(Audio561135.class, R.string.Audio561135_activity_title);
        SECTIONS.put(Audio563014.class, R.string.Audio563014_activity_title);
        SECTIONS.put(Audio563041.class, R.string.Audio563041_activity_title);
        SECTIONS.put(Audio563046.class, R.string.Audio563046_activity_title);
        SECTIONS.put(Audio563052.class, R.string.Audio563052_activity_title);
        SECTIONS.put(Audio563133.class, R.string.Audio563133_activity_title);
        SECTIONS.put(Audio563134.class, R.string.Audio563134_activity_title);
        SECTIONS.put(Audio563137.class, R.string.Audio563137_activity_title);
        SECTIONS.put(Audio563139.class, R.string.Audio563139_activity_title);
        SECTIONS.put(Audio563141.class, R.string.Audio563141_activity_title);
        SECTIONS.put(Audio563505.class, R.string.Audio563505_activity_title);
        SECTIONS.put(Audio563515.class, R.string.Audio563515_activity_title);
        SECTIONS.put(Audio563516.class, R.string.Audio563516_activity_title);
    }

    /**
     * Copied once from the key set so onItemClick can look up a class by position; its order
     * matches the titles built in onCreate.
     */
    private final List<Class<?>> screens = new ArrayList<>(SECTIONS.keySet());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // The toolbar from the layout serves as the action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        List<String> titles = new ArrayList<>();
        // Titles are resolved here rather than in the static block, since getString needs a
        // Context.
        for (int titleId : SECTIONS.values()) {
            titles.add(getString(titleId));
        }
        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on row 2 opens Audio563014, the third key put into SECTIONS.
        startActivity(new Intent(this, screens.get(position)));
    }
}
