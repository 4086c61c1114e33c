package com.galrivia.io.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivia.io.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app as a user would: MainActivity, its schedule dialog, and the in-memory database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String UID = "local-user";
    private static final int[] REQUIRED = {R.id.meetingsubject, R.id.meetingid, R.id.meetingdate, R.id.meetingtime, R.id.timezone};
    private static final String[] VALUES = {"Weekly sync", "845-221", "24-12-2030", "2:5 PM", "(UTC+01:00) Berlin"};
    private MainActivity activity;
    private Dialog dialog;

    @Before
    public void clearDatabase() {
        for (String node : new String[]{"ScheduledMeeeting", "Meetings", "MeetingGroup", "Users"}) {
            FirebaseDatabase.getInstance().getReference(node).setValue(null);
        }
    }

    @Test
    public void schedulesMeetingForOneself() {
        openScheduleDialog();
        fillRequired(REQUIRED.length);
        submit();

        DataSnapshot meeting = read("ScheduledMeeeting/" + UID).getChildren().iterator().next();
        String key = (String) meeting.child("id").getValue();
        assertEquals(Map.of("subject", VALUES[0], "meetingId", VALUES[1], "date", VALUES[2], "time", VALUES[3], "timezone", VALUES[4],
                "id", key, "userId", UID, "status", "active", "group", ""), meeting.getValue());
        assertEquals(VALUES[1], read("Meetings/" + key + "/meetingId").getValue());
        assertEquals("Meeting has been Scheduled", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        ListView meetings = activity.findViewById(R.id.meetings);
        assertEquals(1, meetings.getAdapter().getCount());
        assertEquals(VALUES[0] + "\n" + VALUES[2] + " " + VALUES[3] + " " + VALUES[4], meetings.getAdapter().getItem(0));
    }

    @Test
    public void schedulesMeetingForGroupAndNotifiesMembersWithToken() throws Exception {
        MockWebServer fcm = new MockWebServer();
        fcm.enqueue(new MockResponse());
        fcm.start();
        System.setProperty("fcm.url", fcm.url("/").toString());
        FirebaseDatabase.getInstance().getReference("MeetingGroup/" + UID + "/team").setValue(Map.of("name", "Team", "userIds", List.of("anna", UID, "ben")));
        FirebaseDatabase.getInstance().getReference("MeetingGroup/" + UID + "/other").setValue(Map.of("name", "Other", "userIds", List.of("carl")));
        FirebaseDatabase.getInstance().getReference("Users/anna").setValue(Map.of("fcmtoken", "token-anna"));
        FirebaseDatabase.getInstance().getReference("Users/ben").setValue(Map.of("name", "Ben"));
        openScheduleDialog();

        AlertDialog groups = tap(R.id.group);
        assertEquals(1, groups.getListView().getAdapter().getCount());
        assertEquals("Team", groups.getListView().getAdapter().getItem(0));
        shadowOf(groups).clickOnItem(0);
        fillRequired(REQUIRED.length);
        submit();

        for (String member : new String[]{UID, "anna", "ben"}) {
            assertEquals("Team", read("ScheduledMeeeting/" + member).getChildren().iterator().next().child("group").getValue());
        }
        RecordedRequest push = fcm.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /fcm/send HTTP/1.1", push.getRequestLine());
        JsonObject body = JsonParser.parseString(push.getBody().readUtf8()).getAsJsonObject();
        assertEquals("token-anna", body.get("to").getAsString());
        assertEquals(VALUES[0], body.getAsJsonObject("notification").get("title").getAsString());
        assertTrue(body.getAsJsonObject("notification").get("body").getAsString().contains(VALUES[1]));
        assertNull(fcm.takeRequest(1, TimeUnit.SECONDS));
        assertEquals("Meeting has been Scheduled", ShadowToast.getTextOfLatestToast());
        fcm.shutdown();
        System.clearProperty("fcm.url");
    }

    @Test
    public void groupFieldSaysSoWhenUserHasNoGroup() {
        openScheduleDialog();
        dialog.findViewById(R.id.group).performClick();
        assertEquals("No groups available", ShadowToast.getTextOfLatestToast());
    }

    private void openScheduleDialog() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_schedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
    }

    /** Fills the first count required fields with VALUES and empties the others, clearing their errors. */
    private void fillRequired(int count) {
        for (int i = 0; i < REQUIRED.length; i++) {
            TextView field = dialog.findViewById(REQUIRED[i]);
            field.setText(i < count ? VALUES[i] : "");
            field.setError(null);
        }
    }

    private void submit() {
        dialog.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog tap(int field) {
        dialog.findViewById(field).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static DataSnapshot read(String path) {
        DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return snapshot[0];
    }
}
