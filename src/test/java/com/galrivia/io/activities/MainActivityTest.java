/*
 * Drives MainActivity and its schedule dialog under Robolectric against the process-wide in-memory
 * database, checking what the dialog writes, shows and sends. Each test opens the dialog with
 * openScheduleDialog, sets fields with fillRequired and presses submit, which idles the main
 * looper so posted work finishes before the asserts. read returns its result right away only
 * because the database calls listeners at once on the calling thread. clearDatabase empties the
 * four nodes before every test, because the tree is shared across the whole process.
 */
package com.galrivia.io.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galrivia.io.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app as a user would: MainActivity, its schedule dialog, and the in-memory database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Matches the uid that FirebaseAuth reports, so every path under the user uses it.
     */
    private static final String UID = "local-user";
    /**
     * REQUIRED and VALUES are parallel arrays: VALUES[i] goes into REQUIRED[i], in the same order
     * that submit checks the fields.
     */
    private static final int[] REQUIRED = {R.id.meetingsubject, R.id.meetingid, R.id.meetingdate, R.id.meetingtime, R.id.timezone};
    private static final String[] VALUES = {"Weekly sync", "845-221", "24-12-2030", "2:05 PM", "(UTC+01:00) Berlin"};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Dialog dialog;

    @Before
    public void clearDatabase() {
        // Writing null removes each node, so no data from an earlier test survives.
        for (String node : new String[]{"ScheduledMeeeting", "Meetings", "MeetingGroup", "Users"}) {
            FirebaseDatabase.getInstance().getReference(node).setValue(null);
        }
    }

    @Test
    public void schedulesMeetingForOneself() {
        openScheduleDialog();
        fillRequired(REQUIRED.length);
        submit();

        // Takes the only child, and reads its key from the stored id field because push keys are
        // generated.
        DataSnapshot meeting = read("ScheduledMeeeting/" + UID).getChildren().iterator().next();
        String key = (String) meeting.child("id").getValue();
        // The stored node must hold exactly these nine entries, with status "active" and an empty
        // group when none was picked.
        assertEquals(Map.of("subject", VALUES[0], "meetingId", VALUES[1], "date", VALUES[2], "time", VALUES[3], "timezone", VALUES[4],
                "id", key, "userId", UID, "status", "active", "group", ""), meeting.getValue());
        // The same meeting is also written under Meetings, keyed by that id.
        assertEquals(VALUES[1], read("Meetings/" + key + "/meetingId").getValue());
        assertEquals("Meeting has been Scheduled", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        ListView meetings = activity.findViewById(R.id.meetings);
        // One row shows that the list was reloaded after the write, in MainActivity's row format.
        assertEquals(1, meetings.getAdapter().getCount());
        assertEquals(VALUES[0] + "\n" + VALUES[2] + " " + VALUES[3] + " " + VALUES[4], meetings.getAdapter().getItem(0));
    }

    @Test
    public void schedulesMeetingForGroupAndNotifiesMembersWithToken() throws Exception {
        // A local server receives the push request, and one empty response is queued for it.
        // Setting fcm.url before the dialog sends makes CountryService post there.
        MockWebServer fcm = new MockWebServer();
        fcm.enqueue(new MockResponse());
        fcm.start();
        System.setProperty("fcm.url", fcm.url("/").toString());
        // The user has two groups, but the picker is expected to list only "Team", the one whose
        // userIds include UID.
        FirebaseDatabase.getInstance().getReference("MeetingGroup/" + UID + "/team").setValue(Map.of("name", "Team", "userIds", List.of("anna", UID, "ben")));
        FirebaseDatabase.getInstance().getReference("MeetingGroup/" + UID + "/other").setValue(Map.of("name", "Other", "userIds", List.of("carl")));
        // anna has an fcmtoken and ben does not, so exactly one push is expected.
        FirebaseDatabase.getInstance().getReference("Users/anna").setValue(Map.of("fcmtoken", "token-anna"));
        FirebaseDatabase.getInstance().getReference("Users/ben").setValue(Map.of("name", "Ben"));
        openScheduleDialog();

        AlertDialog groups = tap(R.id.group);
        assertEquals(1, groups.getListView().getAdapter().getCount());
        assertEquals("Team", groups.getListView().getAdapter().getItem(0));
        shadowOf(groups).clickOnItem(0);
        fillRequired(REQUIRED.length);
        submit();

        // The meeting is copied to every member, the user included, and each copy carries the
        // group name.
        for (String member : new String[]{UID, "anna", "ben"}) {
            assertEquals("Team", read("ScheduledMeeeting/" + member).getChildren().iterator().next().child("group").getValue());
        }
        // Blocks until the request arrives or ten seconds pass; a null result would mean no push
        // was sent.
        RecordedRequest push = fcm.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /fcm/send HTTP/1.1", push.getRequestLine());
        JsonObject body = JsonParser.parseString(push.getBody().readUtf8()).getAsJsonObject();
        assertEquals("token-anna", body.get("to").getAsString());
        assertEquals(VALUES[0], body.getAsJsonObject("notification").get("title").getAsString());
        assertTrue(body.getAsJsonObject("notification").get("body").getAsString().contains(VALUES[1]));
        // No second request arrives within a second, because ben has no token.
        assertNull(fcm.takeRequest(1, TimeUnit.SECONDS));
        assertEquals("Meeting has been Scheduled", ShadowToast.getTextOfLatestToast());
        fcm.shutdown();
        // Restores the default base URL for the tests that follow.
        System.clearProperty("fcm.url");
    }

    @Test
    public void groupFieldSaysSoWhenUserHasNoGroup() {
        openScheduleDialog();
        // The tree is empty, so the user has no groups and tapping the field shows a toast instead
        // of a list.
        dialog.findViewById(R.id.group).performClick();
        assertEquals("No groups available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickersFillDateTimeAndTimezone() {
        openScheduleDialog();
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DAY_OF_MONTH, 3);
        DatePickerDialog datePicker = (DatePickerDialog) tap(R.id.meetingdate);
        // The picker's minimum date must be close to now, so past dates cannot be chosen.
        assertTrue(datePicker.getDatePicker().getMinDate() > System.currentTimeMillis() - 60_000);
        datePicker.updateDate(inThreeDays.get(Calendar.YEAR), inThreeDays.get(Calendar.MONTH), inThreeDays.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Day-month-year with month plus one, since Calendar months start at 0; 5 March 2031
        // (MONTH 2) gives "05-03-2031".
        assertEquals(String.format("%02d-%02d-%d", inThreeDays.get(Calendar.DAY_OF_MONTH), inThreeDays.get(Calendar.MONTH) + 1,
                inThreeDays.get(Calendar.YEAR)), text(R.id.meetingdate));

        // The 12-hour format has no leading zero on the hour: hour 14 gives 2 PM, 12 stays 12 PM,
        // 0 becomes 12 AM, and minutes keep two digits.
        assertEquals("2:05 PM", pickTime(14, 5));
        assertEquals("12:00 PM", pickTime(12, 0));
        assertEquals("12:07 AM", pickTime(0, 7));
        assertEquals("9:30 AM", pickTime(9, 30));

        AlertDialog timezones = tap(R.id.timezone);
        // Six timezones are offered, and item 2 is Berlin.
        assertEquals(6, timezones.getListView().getAdapter().getCount());
        shadowOf(timezones).clickOnItem(2);
        assertEquals("(UTC+01:00) Berlin", text(R.id.timezone));
    }

    @Test
    public void dialogReopenedAfterRecreationSchedulesForTheUser() {
        openScheduleDialog();
        // recreate destroys and rebuilds the activity; the dialog, found again by its tag, must
        // still schedule under UID.
        activity = controller.recreate().get();
        dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("schedule")).getDialog();
        fillRequired(REQUIRED.length);
        submit();
        assertEquals(VALUES[0], read("ScheduledMeeeting/" + UID).getChildren().iterator().next().child("subject").getValue());
    }

    @Test
    public void submitNeedsEachRequiredFieldInOrderAndWritesNothingWithoutIt() {
        // Messages are in REQUIRED order.
        String[] errors = {"Please Enter Meeting Subject", "Please Enter your Meeting Id", "Please Select Date", "Please Select Time", "Please Select Timezone"};
        openScheduleDialog();
        // Round k fills only the first k fields, so field k is the first empty one. Requiring an
        // error on that field alone shows that submit stops at the first empty field.
        for (int empty = 0; empty < REQUIRED.length; empty++) {
            fillRequired(empty);
            submit();
            for (int i = 0; i < REQUIRED.length; i++) {
                CharSequence error = ((TextView) dialog.findViewById(REQUIRED[i])).getError();
                assertEquals(i == empty ? errors[i] : null, error == null ? null : error.toString());
            }
            // Neither node is written, and the dialog stays open while any field is empty.
            assertNull(read("ScheduledMeeeting").getValue());
            assertNull(read("Meetings").getValue());
            assertTrue(dialog.isShowing());
        }
    }

    private void openScheduleDialog() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.btn_schedule).performClick();
        // Idling lets the fragment transaction commit, so the dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
    }

    /** Fills the first count required fields with VALUES and empties the others, clearing their errors. */
    private void fillRequired(int count) {
        for (int i = 0; i < REQUIRED.length; i++) {
            TextView field = dialog.findViewById(REQUIRED[i]);
            field.setText(i < count ? VALUES[i] : "");
            // Clearing errors means the next error check sees only errors set by the next submit.
            field.setError(null);
        }
    }

    private void submit() {
        dialog.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog tap(int field) {
        dialog.findViewById(field).performClick();
        // Date and time pickers are AlertDialogs too, which is why callers can cast the result.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String pickTime(int hourOfDay, int minute) {
        TimePickerDialog timePicker = (TimePickerDialog) tap(R.id.meetingtime);
        timePicker.updateTime(hourOfDay, minute);
        // Pressing the positive button is what copies the picked time into the field.
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text(R.id.meetingtime);
    }

    private String text(int field) {
        return ((TextView) dialog.findViewById(field)).getText().toString();
    }

    /**
     * A missing path yields a snapshot whose getValue is null, never a null snapshot.
     */
    private static DataSnapshot read(String path) {
        DataSnapshot[] snapshot = new DataSnapshot[1];
        // onDataChange runs before this call returns, so the one-element array is already filled
        // when it is returned.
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
