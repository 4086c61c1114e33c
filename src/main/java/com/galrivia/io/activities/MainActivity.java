/*
 * Shows the signed-in user's scheduled meetings as a list and opens the schedule dialog. onCreate
 * builds userMe from the current uid, binds meetingsAdapter to the meetings ListView, wires the
 * schedule button and then loads the list once. updateScheduleData can be called again to reload
 * the list, but it needs userMe and meetingsAdapter, so onCreate must have run first.
 */
package com.galrivia.io.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galrivia.io.R;
import com.galrivia.io.fragments.ScheduleMeetingFragment;
import com.galrivia.io.models.ScheduleMeetingModel;
import com.galrivia.io.models.User;

public class MainActivity extends AppCompatActivity {
    User userMe;
    ArrayAdapter<String> meetingsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // userMe goes into the dialog and supplies the id of the node that updateScheduleData
        // reads.
        userMe = new User(FirebaseAuth.getInstance().getCurrentUser().getUid());
        meetingsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.meetings)).setAdapter(meetingsAdapter);
        findViewById(R.id.btn_schedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "schedule" tag is how the dialog fragment is found again after the activity
                // is recreated.
                ScheduleMeetingFragment.newInstance(userMe, null).show(getSupportFragmentManager(), "schedule");
            }
        });
        // Runs only after the adapter is bound, so the loaded rows have somewhere to go.
        updateScheduleData();
    }

    /*Reloading the user's meetings from ScheduledMeeeting/<userId>*/
    public void updateScheduleData() {
        FirebaseDatabase.getInstance().getReference("ScheduledMeeeting").child(userMe.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing first keeps a reload from duplicating rows, and a user with no meetings
                // ends with an empty list.
                meetingsAdapter.clear();
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    ScheduleMeetingModel meeting = item.getValue(ScheduleMeetingModel.class);
                    // Each row is the subject, a line break, then date, time and timezone joined
                    // by spaces, e.g. "Weekly sync\n24-12-2030 2:05 PM (UTC+01:00) Berlin".
                    meetingsAdapter.add(meeting.getSubject() + "\n" + meeting.getDate() + " " + meeting.getTime() + " " + meeting.getTimezone());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
