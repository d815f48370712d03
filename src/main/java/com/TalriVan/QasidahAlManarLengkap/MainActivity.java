/*
 * Shows a plain list built from launcher_titles. A tap starts the activity whose class name sits
 * at the same position in launcher_classes, so both arrays must keep the same order and length.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by title and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1,
				getResources().getTextArray(R.array.launcher_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class name is resolved inside this app's package. A position past the end of
		// launcher_classes throws ArrayIndexOutOfBoundsException.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.launcher_classes)[position]));
	}
}
