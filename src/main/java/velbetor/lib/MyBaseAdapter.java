package velbetor.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * A BaseAdapter whose rows are made from layout. A new row gets a ViewHolder as its tag, with main
 * set to the row's view id, and myView_create fills it once; myView_setting runs on every bind.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

	public static class ViewHolder {
		public View[] v;
		public FrameLayout main;
	}

	private LayoutInflater inflater;
	private int layout;
	private int id;

	public MyBaseAdapter(Context context, int layout, int id) {
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.id = id;
	}

	public abstract void myView_create(ViewHolder holder, int position);

	public abstract void myView_setting(ViewHolder holder, int position);

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.main = (FrameLayout) convertView.findViewById(id);
			myView_create(holder, position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		myView_setting(holder, position);
		return convertView;
	}
}
