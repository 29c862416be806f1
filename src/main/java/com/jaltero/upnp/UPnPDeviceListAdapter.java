package com.jaltero.upnp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayerpro.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URI;

import org.fourthline.cling.model.meta.RemoteDeviceIdentity;

/**
 * Lists UPnP devices by their string form. For each remote device that has icons, its first icon
 * is loaded into the row thumbnail.
 */
public class UPnPDeviceListAdapter extends ArrayAdapter<MainActivity.UPnPDeviceItem> {
	Context context=null;
	static class ViewHolder {
		View layout;
		View thumbnail;
		TextView title;
		String iconUrl;
	}
	public UPnPDeviceListAdapter(Context context) {
		super(context, 0);
		this.context=context;
		initSizes();
	}
	static int thumbnailWidth=100;
	static int thumbnailHeight=100;
	int cornerRadius;
	int margin;
	/**
	 * The thumbnail size is 40dp in pixels and is kept in static fields, so all adapter instances
	 * share the last computed value.
	 */
	private void initSizes() {
		thumbnailWidth=UiUtils.convertDpToPx(40);
		thumbnailHeight=UiUtils.convertDpToPx(40);
		float scale=context.getResources().getDisplayMetrics().density;
		// Rounds dp to pixels, e.g. at density 2.0: (int)(6 * 2.0 + 0.5) = 12 px.
		cornerRadius=(int)(6.0f * scale + 0.5f);
		margin=(int)(3.0f * scale + 0.5f);
		margin=0;
	}
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.upnp_device_list_item, parent, false);

            holder = new ViewHolder();
            holder.layout = convertView.findViewById(R.id.list_file_item_layout);
            holder.thumbnail = convertView.findViewById(R.id.list_file_thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.list_file_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String deviceIconUrl=null;

        holder.title.setText(this.getItem(position).toString());
        // 显示设备ICON图标
        // 暂时通过如下方式强制转换成RemoteDeviceIdentity，如果是LocalDeviceIdentity,则容易出现cast error错误
        if(this.getItem(position).getDevice().hasIcons() && this.getItem(position).getDevice().getIdentity() instanceof RemoteDeviceIdentity){
        	String base=((RemoteDeviceIdentity) this.getItem(position).getDevice().getIdentity()).getDescriptorURL().toString();
        	// The icon URI is resolved against the device descriptor URL: an absolute URI stays as it
        	// is, a path such as /i.png keeps the descriptor's scheme and host, and a relative path
        	// is taken from the descriptor's folder.
        	deviceIconUrl=URI.create(base).resolve(this.getItem(position).getDevice().getIcons()[0].getUri()).toString();
        }
        // A reused row drops the previous device's icon, and a load still running for it no
        // longer paints this row.
        holder.iconUrl=deviceIconUrl;
        holder.thumbnail.setBackgroundDrawable(null);
        if(deviceIconUrl!=null){
        	// Loading runs through the image loader. The listener writes its result into this
        	// row's holder while the row still shows that icon's device.
        	ImageLoader.getInstance().loadImage(deviceIconUrl, new ThumbnailLoadListener(this, holder));
        }
        return convertView;
    }
}
