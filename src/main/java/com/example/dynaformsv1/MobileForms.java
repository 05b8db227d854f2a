/*
 * Reads the profile id and background settings from the starting Intent and paints the list with
 * the background colour, or with the named image when it exists under the app's files/icons
 * folder. It then loads the profile's forms from the local database, without the login form and
 * sorted by SortOrder, and shows them in a list whose text colour contrasts with the background.
 */
package com.example.dynaformsv1;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the forms of the profile that the login synced, on the login form's background colour and image.
 */
public class MobileForms extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_forms);

        Intent intent = getIntent();
        // With no ProfileId extra the id is 0.
        Integer ProfileId = intent.getIntExtra("ProfileId", 0);
        String BackgroundColor = intent.getStringExtra("BackgroundColor");
        String BackgroundImage = intent.getStringExtra("BackgroundImage");

        ListView formsList = findViewById(R.id.formsList);
        // parseColor accepts forms such as "#RRGGBB" or a colour name and throws
        // IllegalArgumentException for anything else, so the extra must hold a valid colour.
        int FormColor = Color.parseColor(BackgroundColor);
        formsList.setBackgroundColor(FormColor);
        File ImageFile = new File(getFilesDir(), "icons" + File.separator + BackgroundImage);
        // setBackground replaces the colour drawable set above, so the image wins when the file
        // exists; with no such file the plain colour stays.
        if (ImageFile.isFile())
        {
            formsList.setBackground(Drawable.createFromPath(ImageFile.getAbsolutePath()));
        }

        //Forms of the profile; the login form (FormTypeId 1) belongs to the login screen
        List<ListHolder> Forms = new ArrayList<>();
        DBHelper mydb = new DBHelper(this);
        Cursor resultSet = mydb.getReadableDatabase().rawQuery(
                "Select * from mobile_forms where ProfileId = ? AND FormTypeId <> 1 order by SortOrder",
                new String[]{ProfileId.toString()});
        while (resultSet.moveToNext())
        {
            // FormTypeId is read as a string; ArrayAdapter shows each ListHolder through its
            // toString.
            Forms.add(new ListHolder(resultSet.getString(resultSet.getColumnIndex("FormName")),
                    resultSet.getInt(resultSet.getColumnIndex("FormId")),
                    resultSet.getString(resultSet.getColumnIndex("FormTypeId"))));
        }
        resultSet.close();

        // Luminance runs from 0 to 1: a black background (0) gets white text and a white one (1)
        // gets black, with 0.5 splitting the mid-greys.
        final int TextColor = ColorUtils.calculateLuminance(FormColor) > 0.5 ? Color.BLACK : Color.WHITE;
        formsList.setAdapter(new ArrayAdapter<ListHolder>(this, android.R.layout.simple_list_item_1, Forms) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // simple_list_item_1 inflates a single TextView, so the cast holds, and only the
                // colour of each row the superclass binds is changed.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(TextColor);
                return row;
            }
        });
    }
}
