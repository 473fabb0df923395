/*
 * Checks the patient form, then either adds a new patient or asks before overwriting an equal one.
 * A name is required, and the device name must start with "BM-1 " and not already belong to a
 * listed patient; each failure shows a toast and stops. For a new patient it tries to connect the
 * matching scanned BLE device, puts the patient at the top of the list and stores a serialized
 * PatientRecord in save_data. When an equal entry exists, a confirmation dialog hands the choice
 * to DialogDismissListener or PatientUpdateListener.
 */
package app.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import app.bluetooth.BleDevice;
import app.bluetooth.BleManager;
import bluetooth.GattManager;
import bluetooth.ScanImageSet;
import androidx.core.content.ContextCompat;
import storage.PatientDatabase;
import storage.PatientRecord;

import com.mimero.bmonitor.MyApplication;
import com.mimero.bmonitor.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;

public class SavePatientClickListener implements View.OnClickListener {
	public final PatientFragment fragment;

	public SavePatientClickListener(PatientFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		ScanImageSet patient;
		if (this.fragment.nameEdit.getText().toString().isEmpty()) {
			Toast.makeText(this.fragment.getActivity(), R.string.input_name_error, 0).show();
			return;
		}
		// The device name needs the "BM-1 " prefix, trailing space included. For example, "BM-1
		// 07" passes, while "BM-107" falls through to the input_device_error toast at the end.
		if (!this.fragment.deviceNameEdit.getText().toString().isEmpty() && this.fragment.deviceNameEdit.getText().toString().startsWith("BM-1 ")) {
			// Device names must be unique in the list, so a name already used by any patient is
			// rejected.
			for (ScanImageSet model : this.fragment.patients) {
				if (this.fragment.deviceNameEdit.getText().toString().equals(model.connection.deviceName)) {
					Toast.makeText(this.fragment.getActivity(), R.string.input_device_haved, 0).show();
					return;
				}
			}
			ScanImageSet add = new ScanImageSet(this.fragment.getActivity(), this.fragment.nameEdit.getText().toString(), this.fragment.bedNoEdit.getText().toString());
			add.label = this.fragment.annotateEdit.getText().toString();
			add.connection.deviceName = this.fragment.deviceNameEdit.getText().toString();
			// The gender choice from the radio group (0 or 1) is stored in count.
			add.count = this.fragment.selectedPosition;
			Calendar cal = Calendar.getInstance();
			// Calendar.getInstance starts at the current time, so only year, month and day come
			// from the picker and the time of day stays the current one.
			cal.set(this.fragment.birthDatePicker.getYear(), this.fragment.birthDatePicker.getMonth(), this.fragment.birthDatePicker.getDayOfMonth());
			add.createdAt = cal.getTime();
			int found = -1;
			int i = 0;
			// Looks for the first listed patient equal to the new one using ScanImageSet.equals;
			// found stays -1 if there is none. patient is assigned on every pass, so it is set
			// even when the list is empty.
			while (true) {
				patient = add;
				if (i >= this.fragment.patients.size()) {
					break;
				}
				if (this.fragment.patients.get(i).equals(patient)) {
					found = i;
					break;
				}
				i++;
			}
			if (found < 0) {
				GattManager gaManager = patient.connection;
				BleManager bleManager = BleManager.getInstance(null);
				String deviceName = gaManager.deviceName;
				// Connect to the matching device, asking for BLUETOOTH_CONNECT first where it is missing
				for (BleDevice device : bleManager.scannedDevices) {
					// On API level S (31) and later, a missing BLUETOOTH_CONNECT grant triggers a
					// request with code 101 and ends the device search. No connection is made on
					// this save, but the patient is still added below.
					if (ContextCompat.checkSelfPermission(bleManager.context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						String[] permissions = {"android.permission.BLUETOOTH_CONNECT"};
						ActivityCompat.requestPermissions((Activity) bleManager.context, permissions, 101);
						break;
					}
					// Only the first scanned device whose name equals the patient's device name is
					// connected.
					if (device.name.equals(deviceName)) {
						bleManager.connect(device);
						break;
					}
				}
				// The new patient goes to index 0 so it is listed first, and the adapter is told
				// to redraw.
				this.fragment.patients.add(0, patient);
				this.fragment.patientAdapter.notifyDataSetChanged();
				PatientRecord record = new PatientRecord(patient);
				PatientDatabase database = PatientDatabase.getInstance(null);
				// The record is written with Java object serialization and stored as a blob in the
				// db_patient column.
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				try {
					ObjectOutputStream oo = new ObjectOutputStream(bo);
					oo.writeObject(record);
					oo.flush();
					byte[] obj = bo.toByteArray();
					oo.close();
					bo.close();
					ContentValues cv = new ContentValues();
					cv.put("db_patient", obj);
					SQLiteDatabase db = database.helper.getWritableDatabase();
					// The row id is kept as the patient's index, which update and delete use.
					patient.index = (int) db.insert("save_data", null, cv);
					// SQLiteDatabase.insert returns -1 on failure, and that value would then be
					// kept as the index.
					db.close();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			final PatientFragment patientFragment = this.fragment;
			final int saved = found;
			// An equal patient already exists. The cover dialog is made non-cancelable, so it
			// closes only through its cancel or confirm button.
			View item = View.inflate(patientFragment.getActivity(), R.layout.data_cover_view, null);
			final Dialog noticeDialog = new AlertDialog.Builder(patientFragment.getActivity()).setView(item).create();
			noticeDialog.show();
			noticeDialog.setCancelable(false);
			// Width is 400 dp scaled by dipScale. Height -2 is WRAP_CONTENT.
			noticeDialog.getWindow().setLayout((int) (MyApplication.dipScale * 400.0f), -2);
			TextView coverCancel = (TextView) item.findViewById(R.id.cover_cancel);
			coverCancel.setOnClickListener(new DialogDismissListener(patientFragment, noticeDialog));
			((TextView) item.findViewById(R.id.cover_sure)).setOnClickListener(new PatientUpdateListener(patientFragment, saved, patient, noticeDialog));
			return;
		}
		// Reached when the device name is empty or lacks the "BM-1 " prefix.
		Toast.makeText(this.fragment.getActivity(), R.string.input_device_error, 0).show();
	}
}
