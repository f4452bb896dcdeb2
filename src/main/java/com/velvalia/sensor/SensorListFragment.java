/*
 * Lists the sensors in FragmentActivitySensorSetup.sensorList, each row showing a type icon that
 * depends on its arm value, plus its name. The title and list sections are hidden when the view is
 * built and are shown in onActivityCreated only if the list is not empty; the adapter is also
 * attached there. Tapping a row sends action 4 with the row's index to the host activity, and the
 * add button sends action 1.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenor.security.gcm.R;
import com.p2p.device.SensorData;
import com.velvalia.wizard.WizardCallback;

import java.util.List;

public class SensorListFragment extends android.support.v4.app.Fragment{
	private ImageView addSensorButton;
	private ListView sensorListView;
	private SensorListAdapter adapter;
	WizardCallback wizard = null;
	/**
	 * Holds the list object that sensorList referenced when this fragment was constructed. The
	 * adapter reads it on every call, so a later reassignment of the static field is not seen
	 * here.
	 */
	private List<SensorData> sensors = FragmentActivitySensorSetup.sensorList;
	private LinearLayout titleLayout,listLayout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_sensor_devices_list, container, false);
		addSensorButton = (ImageView) mView.findViewById(R.id.ivAddSensor);
		sensorListView = (ListView) mView.findViewById(R.id.list_sensor);
        titleLayout = (LinearLayout) mView.findViewById(R.id.llSensorTitle);
        listLayout = (LinearLayout) mView.findViewById(R.id.llSensorList);
        // Both sections start hidden; onActivityCreated shows them only if the list holds at least
        // one sensor.
        titleLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        
        addSensorButton.setOnClickListener(addClickListener);
		return mView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(sensors.size() > 0){
			titleLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.VISIBLE);
		}
		adapter = new SensorListAdapter(getActivity());
        // A click reports the row position, which is also the index into sensors, because getItem
        // reads sensors.get(position).
        sensorListView.setOnItemClickListener(itemClickListener);
        sensorListView.setAdapter(adapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		wizard = (FragmentActivitySensorSetup)activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public class SensorListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SensorListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return sensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so an id follows the position, not the sensor.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // With an empty list no row is enabled; otherwise BaseAdapter's default applies.
            if (sensors.size() == 0)
                return false;
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SensorData sensor = (SensorData) getItem(position);

            ViewHolder holder = null;
            // Rows are recycled: a new row is inflated, and its views are cached in a ViewHolder
            // tag, only when convertView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sensor_list, parent, false);
                holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                holder.name = (TextView) convertView.findViewById(R.id.sensor_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //显示Sensor图标
            if (sensor.type == 16)
            	holder.icon.setImageDrawable(sensor.arm == 0 ? getResources().getDrawable(R.drawable.img_mag03_sensorsetup) : getResources().getDrawable(R.drawable.img_mag04_sensorsetup));
            else if (sensor.type == 17)
            	holder.icon.setImageDrawable(sensor.arm == 0 ? getResources().getDrawable(R.drawable.img_pir03_sensorsetup) : getResources().getDrawable(R.drawable.img_pir04_sensorsetup));
            else if (sensor.type == 38)
            	holder.icon.setImageDrawable(sensor.arm == 0 ? getResources().getDrawable(R.drawable.img_power03_sensorsetup) : getResources().getDrawable(R.drawable.img_power04_sensorsetup));
            else if (sensor.type == 37)
            	holder.icon.setImageDrawable(sensor.arm == 0 ? getResources().getDrawable(R.drawable.img_indoor_siren03_sensorsetup) : getResources().getDrawable(R.drawable.img_indoor_siren04_sensorsetup));
            else if (sensor.type == 55)
            	holder.icon.setImageDrawable(sensor.arm == 0 ? getResources().getDrawable(R.drawable.img_smoke04_sensorsetup) : getResources().getDrawable(R.drawable.img_smoke05_sensorsetup));
            else if (sensor.type == 22)
            	holder.icon.setImageDrawable(sensor.arm == 0 ? getResources().getDrawable(R.drawable.img_remote03_sensorsetup) : getResources().getDrawable(R.drawable.img_remote04_sensorsetup));
            
            // The icon above is chosen by type and by arm, with one image for arm 0 and another
            // for any other value. A type outside the six leaves a recycled row's earlier icon in
            // place.
            holder.name.setText(sensor.name);
            
            // Inactive rows are hidden with GONE but are still counted by getCount, so positions
            // keep matching indexes in sensors.
            if (sensor.active == 0)
            	convertView.setVisibility(convertView.GONE);
            else
            	convertView.setVisibility(View.VISIBLE);

            return convertView;
        }

        /**
         * Caches a row's two child views so that recycled rows skip findViewById.
         */
        private final class ViewHolder {
            public ImageView icon;
            public TextView name;
        }
    }
	
	/**
	 * Action 1 is sent from the add button.
	 */
	OnClickListener addClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("action", 1);
			wizard.onAction(bundle);
		}
	};
	
	/**
	 * Action 4 carries listIndex, the clicked row's index in sensors, including any hidden
	 * inactive rows before it.
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Bundle bundle = new Bundle();
        	bundle.putInt("action", 4);
        	bundle.putInt("listIndex", position);
			wizard.onAction(bundle);
        }
    };
}
