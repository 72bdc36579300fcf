/*
 * Shows the app's "about" screen as an expandable list of titled sections, with a white title and
 * back arrow in the action bar. The section titles and texts come from ExpandableListDataPump as
 * one ordered map, whose keys become the group titles handed to ExpandableListAdapter along with
 * the map itself. The back arrow closes the screen through onOptionsItemSelected.
 */
package pl.rs.sip.softphone;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import pl.rs.sip.softphone.adapters.ExpandableListAdapter;
import pl.rs.sip.softphone.commons.ExpandableListDataPump;

public class AboutAppActivity extends  AppCompatActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_about_app );

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        String originalTitle = getString(R.string.about_app_title);
        getSupportActionBar().setTitle( Html.fromHtml("<font color=\"#FFFFFF\">" + originalTitle + "</font>"));

        // The back arrow drawable is tinted with the white colour resource (SRC_ATOP keeps its
        // shape and replaces its colour) so it matches the white title text.
        Drawable upArrow = ContextCompat.getDrawable( this, R.drawable.ic_ab_back_material_app);
        upArrow.setColorFilter( ContextCompat.getColor(this,  R.color.white),  PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);


        ExpandableListView expandableListView = findViewById(R.id.expandableListView);
        // A LinkedHashMap keeps insertion order, so the group titles taken from keySet() below
        // appear in the same order the data pump put them in.
        LinkedHashMap<String, String> expandableListDetail = ExpandableListDataPump.getData( this );
        List<String> expandableListTitle = new ArrayList<String>(expandableListDetail.keySet());

        ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter( this, expandableListTitle, expandableListDetail);
        expandableListView.setAdapter(expandableListAdapter);
        // The expand and collapse listeners have empty bodies, so expanding and collapsing use
        // only the list view's default behaviour.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        // Returning false leaves a child click unconsumed, so the list view's default handling
        // still applies.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                return false;
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
            // The action bar's home (up) button closes this screen and returns to the one below
            // it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

}
