/*
 * Collects a meeting's subject, id, date, time, timezone and optional group in a dialog, then
 * stores the meeting in the realtime database. onCreateDialog inflates the form and reads the
 * current user from the arguments. It starts a live listener that keeps the group list filled with
 * groups containing that user, and loads timezone labels from a bundled JSON asset. The click
 * handlers fill the text fields through date, time and list pickers, and the pos field carries the
 * chosen group into the upload. On submit, validatefields must pass before uploaddatatofirebase
 * writes one Meetings entry and one or more ScheduledMeeeting entries under a single pushed key,
 * notifying the other group members who have a stored token.
 */
package com.galrivia.io.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galrivia.io.BaseApplication;
import com.galrivia.io.R;
import com.galrivia.io.activities.MainActivity;
import com.galrivia.io.models.MeetingGroup;
import com.galrivia.io.models.MeetingModel;
import com.galrivia.io.models.RequestNotificaton;
import com.galrivia.io.models.ScheduleMeetingModel;
import com.galrivia.io.models.SendNotificationModel;
import com.galrivia.io.models.User;
import com.galrivia.io.services.CountryService;
import com.galrivia.io.utils.StaticData;

import io.realm.RealmList;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Must be built through newInstance, because onCreateDialog reads the user back from the "userMe"
 * argument and would fail without it.
 */
public class ScheduleMeetingFragment extends DialogFragment {
    /*Date*/
    private int mYear, mMonth, mDay;
    /*Time*/
    private int mHour, mMinute;
    private int amorpm;
    EditText meetingsubject;

    EditText meetingid;
    TextView meetingdate, group, timezone;
    TextView meetingtime;
    Button submit;
    ProgressDialog progressDialog;
    DatabaseReference databaseReference;
    FirebaseAuth mAuth;
    private User userMe;
    private View.OnClickListener yesClickListener;
    /**
     * Rebuilt by the getGroups listener on every change; the group picker lists these names in the
     * same order, so pos is an index into this list.
     */
    private List<MeetingGroup> groupMeetingModels=new ArrayList<>();
    /**
     * -1 means no group chosen, so the upload writes only under the current user; reset to -1 each
     * time the group picker opens and set only when a row is tapped.
     */
    int pos=-1;
    /**
     * Tracks the tapped timezone row; the upload reads the timezone text itself, not this index.
     */
    int timezonePos=-1;
    /**
     * Filled once by getTimezone; stays empty if the asset cannot be read, which makes the
     * timezone picker show a toast instead of a list.
     */
    private ArrayList<String> timezoneList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onCreateDialog has already run at this point in the DialogFragment lifecycle, so
        // getDialog() returns the AlertDialog and the title bar is removed before its content is
        // shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies its own container once setView
        // is applied.
        final View view = inflater.inflate(R.layout.dialog_schedule,
                null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Taken from the arguments rather than the field set in newInstance, so the user is still
        // available when the fragment is recreated from its saved arguments.
        userMe = (User) getArguments().getSerializable("userMe");
        // Both loaders run after userMe is read, since getGroups keys its query on the user's id.
        getGroups();
        getTimezone();
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait");
        meetingsubject=view.findViewById(R.id.meetingsubject);
        meetingid=view.findViewById(R.id.meetingid);
        meetingdate=view.findViewById(R.id.meetingdate);
        meetingtime=view.findViewById(R.id.meetingtime);
        group=view.findViewById(R.id.group);
        timezone=view.findViewById(R.id.timezone);
        submit=view.findViewById(R.id.btn_submit);
        //firebase//
        mAuth=FirebaseAuth.getInstance();
        //Getting Instance of Database with refrence
        databaseReference=FirebaseDatabase.getInstance().getReference("ScheduledMeeeting");


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written unless every required field is non-empty; the group field is
                // not required.
                if (validatefields()){
                    uploaddatatofirebase(dialog);
                }
            }
        });
        meetingdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datepicker();
            }
        });

        meetingtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timepicker();
            }
        });

        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the selection first means cancelling the picker leaves no group
                // selected, even if one was chosen before.
                pos=-1;
                if (groupMeetingModels.size()>0){

                    android.app.AlertDialog.Builder singleChoiceDialog = new android.app.AlertDialog.Builder(
                            getActivity());
                    singleChoiceDialog
                            .setTitle("Select Group");
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>
                            (getActivity(), R.layout.dialog_singlechoice);
                    // Names are added in list order so the tapped position `which` is also the
                    // index into groupMeetingModels.
                    for (int i=0;i<groupMeetingModels.size();i++){
                        arrayAdapter.add(groupMeetingModels.get(i).getName());
                    }
                    singleChoiceDialog.setNegativeButton("cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    singleChoiceDialog.setAdapter(arrayAdapter,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strName =arrayAdapter.getItem(which);
                            pos=which;
                            group.setText(strName);
                        }
                    });
                    singleChoiceDialog.show();
                }else {
                    Toast.makeText(getActivity(),"No groups available", Toast.LENGTH_SHORT).show();
                }

            }
        });

        timezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timezonePos=-1;
                // timezoneList is empty when the asset failed to load or parse, so the toast is
                // shown instead of an empty picker.
                if (timezoneList.size()>0){
                    android.app.AlertDialog.Builder singleChoiceDialog = new android.app.AlertDialog.Builder(
                            getActivity());
                    singleChoiceDialog
                            .setTitle("Select Timezone");
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>
                            (getActivity(), R.layout.dialog_singlechoice);
                    arrayAdapter.addAll(timezoneList);
                    singleChoiceDialog.setNegativeButton("cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    singleChoiceDialog.setAdapter(arrayAdapter,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strName =arrayAdapter.getItem(which);
                            timezonePos=which;
                            timezone.setText(strName);
                        }
                    });
                    singleChoiceDialog.show();
                }
                else {
                    Toast.makeText(getActivity(),"No timezone available", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return dialog;
    }


    /**
     * Reads the form fields again instead of reusing validatefields' values. It builds one
     * ScheduleMeetingModel and one MeetingModel that share a pushed key, then either writes a
     * single copy for the user or fans the copy out to every group member.
     */
    private void uploaddatatofirebase(final AlertDialog dialog) {


        final String  strmeetingsubject=meetingsubject.getText().toString().trim();
        final String  strmeetingid=meetingid.getText().toString().trim();
        final String  strmeetingdate=meetingdate.getText().toString().trim();
        final String  strmeetingtime=meetingtime.getText().toString().trim();
        final String  strmeetingtimezone=timezone.getText().toString().trim();
        final String  strmeetinggroup=group.getText().toString();

        // push().getKey() makes a unique, time-ordered key on the device without a network call;
        // the same key names the Meetings entry and every ScheduledMeeeting copy so they can be
        // matched.
        String intended_call_id = databaseReference.push().getKey();
        final ScheduleMeetingModel scheduleMeetingModel = new ScheduleMeetingModel(strmeetingsubject,strmeetingid,strmeetingtime,strmeetingdate,strmeetingtimezone,intended_call_id,FirebaseAuth.getInstance().getCurrentUser().getUid(),"active",strmeetinggroup.length() > 0?strmeetinggroup:"");
        // Gives a 24-hour creation stamp such as year-month-day 14:05:09; Locale.getDefault()
        // controls only the digits used, not the field order.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = simpleDateFormat.format(new Date());
        DatabaseReference meetingRef = FirebaseDatabase.getInstance().getReference("Meetings");
        MeetingModel meetingModel = new MeetingModel(strmeetingid,date,intended_call_id);

        // Written without a listener and before the progress dialog shows, so this entry is
        // attempted even if the later schedule write fails.
        meetingRef.child(intended_call_id).setValue(meetingModel);


        progressDialog.show();
        // With no group, completion waits on the single write, and the dialog closes only in the
        // success callback.
        if (pos==-1){


            databaseReference.child(userMe.getId()).child(intended_call_id)
                    .setValue(scheduleMeetingModel)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // The StaticData fields are cleared only after a successful write; on
                            // failure they keep their values and the dialog stays open.
                            progressDialog.dismiss();
                            //clearing the cached meeting fields
                            StaticData.meetingid="";
                            StaticData.meetingsubject="";
                            StaticData.meetingdate="";
                            StaticData.meetingtime="";
                            StaticData.meetingzone="";
                            StaticData.groupName="";

                            dialog.dismiss();
                            Toast.makeText(getActivity(),"Meeting has been Scheduled",Toast.LENGTH_SHORT).show();
                            ((MainActivity)getActivity()).updateScheduleData();


                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The dialog stays open so the user can submit again; a retry pushes a new key
                    // and writes a new Meetings entry as well.
                    Toast.makeText(getActivity(),"Failed",Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            });
        }else {
            progressDialog.show();
            // The same model, key included, is written under each member id, and that includes the
            // current user when they are listed.
            MeetingGroup groupMeetingModel = groupMeetingModels.get(pos);
            for (int i=0;i<groupMeetingModel.getUserIds().size();i++){
                databaseReference.child(groupMeetingModel.getUserIds().get(i)).child(intended_call_id).setValue(scheduleMeetingModel);
// The current user gets no notification; ids are compared ignoring case, matching the check in
// getGroups.
if (!userMe.getId().equalsIgnoreCase(groupMeetingModel.getUserIds().get(i))){
    // A one-shot read of the member's record supplies the token used for the push notification.
    BaseApplication.getUserRef().child(groupMeetingModel.getUserIds().get(i)).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // Members without an fcmtoken still receive the scheduled entry but no notification.
            if (dataSnapshot.child("fcmtoken").getValue() != null) {
                pushnotification(getActivity(),strmeetingsubject,strmeetingid,(String) dataSnapshot.child("fcmtoken").getValue());
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Toast.makeText(getActivity(),"Failed",Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    });
}

            }

            //clearing the cached meeting fields
            StaticData.meetingid="";
            StaticData.meetingsubject="";
            StaticData.meetingdate="";
            StaticData.meetingtime="";
            StaticData.meetingzone="";
            StaticData.groupName="";
            progressDialog.dismiss();
            dialog.dismiss();
            Toast.makeText(getActivity(),"Meeting has been Scheduled",Toast.LENGTH_SHORT).show();
            ((MainActivity)getActivity()).updateScheduleData();

        }



    }

    /**
     * Builds a notification whose title is the subject and whose body appends the meeting id to a
     * join link, then sends it for the given token through the API from CountryService. The
     * response or error is only logged, so a failed push does not affect the scheduled meeting.
     */
    void pushnotification(final FragmentActivity activity, final String strmeetingsubject, final String strmeetingid, final String token) {
        SendNotificationModel sendNotificationModel = new SendNotificationModel(strmeetingsubject, "Join for a meeting at https://web.meetapp.example/" + strmeetingid, "https://homepages.cae.wisc.edu/~ece533/images/airplane.png");
        RequestNotificaton requestNotificaton = new RequestNotificaton();
        requestNotificaton.setSendNotificationModel(sendNotificationModel);
        requestNotificaton.setToken(token);
        new CountryService().getAPI().sendChatNotification(requestNotificaton).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                Log.d("Push",response.toString());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("Push","error");
            }
        });
    }
    /*Setting date*/
    private void datepicker() {
        // The picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, dayOfMonth);
                // month is zero-based here, and Calendar.set takes it as given, so picking the
                // fifth of March arrives as month 2 and shows as 05-03-yyyy.
                String strdate = new SimpleDateFormat("dd-MM-yyyy").format(newDate.getTime());
                meetingdate.setText(strdate);
            }
        }, mYear, mMonth, mDay);
        // Setting the minimum one second before now keeps today selectable while disabling every
        // earlier day.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    /*Setting time, starting from the current time*/
    private void timepicker() {

        final Calendar calendar = Calendar.getInstance();
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        amorpm = calendar.get(Calendar.AM_PM);
        // The picker runs in 24-hour mode, while the listener turns its result into 12-hour text
        // with AM or PM.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
//now we will get data with format 12:06 AM
                String partOfDay = "AM";
                // Worked cases: 13:05 becomes 1:05 PM, 12:30 becomes hour 0 and then 12:30 PM, and
                // 0:07 becomes 12:07 AM through the zero check below.
                if (hourOfDay < 12) {
                    partOfDay = "AM";
                } else {
                    partOfDay = "PM";
                    hourOfDay = hourOfDay - 12;
                }
                if (hourOfDay == 0) hourOfDay = 12;
                // Minutes under 10 get a leading zero, so 9:05 is not shown as 9:5.
                meetingtime.setText(hourOfDay + ":" + (minute < 10 ? "0" : "") + minute + " " + partOfDay);
            }
        }, mHour, mMinute, true);
        timePickerDialog.show();
    }

    /**
     * Fields are checked in form order and the first empty one gets an error and stops the check,
     * so only one error shows at a time; values are trimmed, so all-space input counts as empty.
     */
    public boolean validatefields(){
        final String  strmeetingsubject=meetingsubject.getText().toString().trim();
        final String  strmeetingid=meetingid.getText().toString().trim();
        final String  strmeetingdate=meetingdate.getText().toString().trim();
        final String  strmeetingtime=meetingtime.getText().toString().trim();
        final String  strmeetingtimezone=timezone.getText().toString().trim();

        if (TextUtils.isEmpty(strmeetingsubject)){

            meetingsubject.setError("Please Enter Meeting Subject");
            return false;
        }
        if (TextUtils.isEmpty(strmeetingid)){

            meetingid.setError("Please Enter your Meeting Id");
            return false;
        }
        if (TextUtils.isEmpty(strmeetingdate)){


            meetingdate.setError("Please Select Date");
            return false;
        }
        if (TextUtils.isEmpty(strmeetingtime)){


            meetingtime.setError("Please Select Time");
            return false;
        }
        if (TextUtils.isEmpty(strmeetingtimezone)){


            timezone.setError("Please Select Timezone");
            return false;
        }
        return true;
    }

    /**
     * Puts the user in both the field and the arguments bundle; onCreateDialog reads the bundle
     * copy, which outlives recreation. The listener argument is stored on the fragment.
     */
    public static ScheduleMeetingFragment newInstance(User userMe, View.OnClickListener yesClickListener) {

        ScheduleMeetingFragment fragment = new ScheduleMeetingFragment();
        fragment.userMe=userMe;
        Bundle args = new Bundle();
        args.putSerializable("userMe", userMe);
        fragment.setArguments(args);
        fragment.yesClickListener=yesClickListener;
        return fragment;
    }


    private void getGroups(){
        // addValueEventListener stays attached, so every change under this user's group node runs
        // the callback again and rebuilds the list.
        BaseApplication.getMeetingGroupRef().child(userMe.getId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing first keeps repeated callbacks from adding the same groups a second
                // time.
                groupMeetingModels.clear();
                List<MeetingGroup> listAll = new ArrayList<>();
                for (DataSnapshot item : dataSnapshot.getChildren()){
                    listAll.add(item.getValue(MeetingGroup.class));
                }
                // A group is kept once for each entry in its userIds that matches the current id,
                // ignoring case, so an id listed twice adds that group twice.
                for (int i=0;i<listAll.size();i++){
                    String me = userMe.getId();
                    RealmList<String> userIds = listAll.get(i).getUserIds();
                    for (int j=0;j<userIds.size();j++){
                        if (me.equalsIgnoreCase(userIds.get(j))){
                            groupMeetingModels.add(listAll.get(i));
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void getTimezone(){
        timezoneList = new ArrayList<>();
        try {
            InputStream is = getActivity().getAssets().open("timezone.json");

            // available() is taken as the full asset size and a single read fills the buffer, so
            // the whole JSON text is expected in one pass.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each array element must be an object with a string "text"; a missing key throws
                // JSONException, leaving only the entries added before it.
                JSONObject obj = jsonArray.getJSONObject(i);
                String text = obj.getString("text");
                timezoneList.add(text);
            }

        } catch (IOException | JSONException ex) {
            // Errors are only printed, so timezoneList may end up empty or partly filled, and the
            // picker works with whatever it holds.
            ex.printStackTrace();

        }

    }
}
