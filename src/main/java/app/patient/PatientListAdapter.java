/*
 * Builds each row of the patient list from the fragment's patients, showing name, bed number,
 * device name, annotation, connection state and the last image as a thumbnail. Rows are reused
 * through an ItemLabels holder kept as the view's tag. A row that is a SwipeLayout gets fresh
 * swipe and click listeners and a rebuilt menu holding one delete button. Tapping the thumbnail of
 * a patient that has images opens a dialog with a horizontal image list and a report button wired
 * to ReportDialogOpener.
 */
package app.patient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.ImageAdapter;
import app.gallery.ItemLabels;

import bluetooth.ScanImageSet;

import com.mimero.bmonitor.MyApplication;
import com.mimero.bmonitor.R;
import com.mimero.bmonitor.list.AdapterSwipeCallback;
import com.mimero.bmonitor.list.AdapterSwipeListener;
import com.mimero.bmonitor.list.ItemClickListener;
import com.mimero.bmonitor.list.ItemSwipeListener;
import com.mimero.bmonitor.list.SwipeLayout;
import com.mimero.bmonitor.list.SwipeListAdapter;

import java.util.List;

public class PatientListAdapter extends SwipeListAdapter<ScanImageSet> {
	public final PatientFragment fragment;

	public PatientListAdapter(PatientFragment fragment, Context context, List<ScanImageSet> data) {
		super(context, data);
		this.fragment = fragment;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ItemLabels holder;
		View rowView = convertView;
		// A new row is inflated and its child views are looked up once. A reused row takes them
		// back from its tag, which avoids findViewById on every bind.
		if (rowView == null) {
			holder = new ItemLabels();
			View inflate = View.inflate(this.fragment.getActivity(), R.layout.patient_info_item, null);
			rowView = inflate;
			holder.title = (TextView) inflate.findViewById(R.id.patient_name);
			holder.subtitle = (TextView) rowView.findViewById(R.id.patient_bed_no);
			holder.caption = (TextView) rowView.findViewById(R.id.patient_device_name);
			holder.detail = (TextView) rowView.findViewById(R.id.patient_annotate);
			holder.footer = (TextView) rowView.findViewById(R.id.patient_state);
			holder.thumbnail = (ImageView) rowView.findViewById(R.id.patient_bm_image);
			rowView.setTag(holder);
		}
		else {
			holder = (ItemLabels) convertView.getTag();
		}
		// The listeners are replaced on every bind because a recycled row now stands for a
		// different position.
		if (rowView instanceof SwipeLayout) {
			SwipeLayout swipeLayout = (SwipeLayout) rowView;
			swipeLayout.setOnMenuClickListener(new ItemSwipeListener(this, position));
			swipeLayout.setOnClickListener(new ItemClickListener(this, swipeLayout, position));
			swipeLayout.setOnSwitchScrollListener(new AdapterSwipeListener(this));
			swipeLayout.setOnStartScrollListener(new AdapterSwipeCallback(this));
		}
		// The menu is emptied before the delete button is added. Otherwise a recycled row would
		// gain one more delete button each time it is bound.
		if (rowView instanceof SwipeLayout) {
			((SwipeLayout) rowView).menu.removeAllViews();
		}
		String name = this.fragment.getActivity().getResources().getString(R.string.delete);
		int color = Color.parseColor("#FD3C30");
		// Swipe menu "delete" button
		final TextView tv_delete = new TextView(this.fragment.getActivity());
		// Width is 80 dp scaled by MyApplication.dipScale. Height -1 is MATCH_PARENT, so the
		// button fills the row height.
		tv_delete.setLayoutParams(new ViewGroup.LayoutParams((int) (MyApplication.dipScale * 80.0f), -1));
		tv_delete.setPadding(30, 0, 30, 0);
		tv_delete.setText(name);
		tv_delete.setTextSize(16.0f);
		tv_delete.setGravity(Gravity.CENTER);
		tv_delete.setTextColor(Color.parseColor("#FFFFFF"));
		tv_delete.setBackgroundColor(color);
		tv_delete.setId(R.id.tv_delete);
		if (rowView instanceof SwipeLayout) {
			SwipeLayout swipeLayout = (SwipeLayout) rowView;
			swipeLayout.menu.addView(tv_delete);
			// The delete button's clicks go to the swipe layout itself, which is registered as its
			// listener.
			tv_delete.setOnClickListener(swipeLayout);
		}
		// Row data is read from fragment.patients by position, so that list and the adapter's item
		// count must stay in step or this index can run past the end.
		final ScanImageSet patient = this.fragment.patients.get(position);
		holder.title.setText(this.fragment.getResources().getString(R.string.name) + patient.groupName);
		holder.subtitle.setText(this.fragment.getResources().getString(R.string.bed_no) + patient.imageName);
		holder.caption.setText(this.fragment.getResources().getString(R.string.device_name) + patient.connection.deviceName);
		// Sequence 2 always gives a red background. Otherwise status 1 gives green, status 2 red
		// and anything else gray. For example, sequence 0 with status 0 shows gray.
		if (patient.sequence != 2) {
			if (patient.connection.status == 1) {
				rowView.setBackgroundResource(R.color.green);
			}
			else if (patient.connection.status == 2) {
				rowView.setBackgroundResource(R.color.danger_red);
			}
			else {
				rowView.setBackgroundResource(R.color.gray);
			}
		}
		else {
			rowView.setBackgroundResource(R.color.danger_red);
		}
		// The footer only tells status 1 apart, showing the connected text. Every other status, 2
		// included, shows the disconnected text in the other colour.
		if (patient.connection.status == 1) {
			holder.footer.setTextColor(Color.parseColor("#02832F"));
			holder.footer.setText(this.fragment.getResources().getString(R.string.connected));
		}
		else {
			holder.footer.setTextColor(Color.parseColor("#FFA300"));
			holder.footer.setText(this.fragment.getResources().getString(R.string.disconnected));
		}
		holder.detail.setText(this.fragment.getResources().getString(R.string.annotate) + patient.label);
		// The thumbnail is the last image in the list. An empty list sets a null bitmap, so a
		// recycled row does not keep the previous patient's picture.
		if (patient.images.size() > 0) {
			holder.thumbnail.setImageBitmap(patient.images.get(patient.images.size() - 1).bitmap);
		}
		else {
			holder.thumbnail.setImageBitmap(null);
		}
		// The listener captures the final local patient from this bind, so each thumbnail opens
		// the set it was bound with.
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PatientFragment patientFragment = PatientListAdapter.this.fragment;
				ScanImageSet scanImageSet = patient;
				int i = PatientFragment.NO_SELECTION;
				// A patient with no images opens nothing.
				if (scanImageSet.images.size() >= 1) {
					View imagesView = View.inflate(patientFragment.getActivity(), R.layout.images_window, null);
					final Dialog dialog = new AlertDialog.Builder(patientFragment.getActivity()).setView(imagesView).create();
					dialog.show();
					RecyclerView patientImages = (RecyclerView) imagesView.findViewById(R.id.patient_images_view);
					// The manager is built vertical and then switched to orientation 0,
					// horizontal, so the images scroll sideways.
					LinearLayoutManager layoutManager = new LinearLayoutManager(patientFragment.getActivity(), 1, false);
					layoutManager.setOrientation(0);
					patientImages.setLayoutManager(layoutManager);
					// Only the first image starts out selected
					for (int i2 = 0; i2 < scanImageSet.images.size(); i2++) {
						scanImageSet.images.get(i2).selected = false;
						if (i2 == 0) {
							scanImageSet.images.get(i2).selected = true;
						}
					}
					ImageAdapter imageAdapter = new ImageAdapter(patientFragment.getActivity(), scanImageSet.images);
					patientImages.setAdapter(imageAdapter);
					imageAdapter.listener = new EmptyImageListener(patientFragment);
					// ReportDialogOpener receives this patient's set, the adapter holding its
					// images and the dialog that shows them.
					imagesView.findViewById(R.id.btn_report).setOnClickListener(new ReportDialogOpener(patientFragment, scanImageSet, imageAdapter, dialog));
				}
			}
		});
		return rowView;
	}
}
