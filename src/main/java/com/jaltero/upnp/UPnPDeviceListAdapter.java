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
        	String appendix=((RemoteDeviceIdentity) this.getItem(position).getDevice().getIdentity()).getDescriptorURL().getPath();
        	
        	//通过上面的代码先获得了device descriptor URL的URL，再获取icon地址时如果直接通过发现的node属性获取，则不是完整的地址，
        	//因此通过去除上面的获取的device的 descriptor path，然后再拼接获得icon的path的方式获取实际的icon的URL地址
        	int index=base.lastIndexOf(appendix);
        	// Example: a descriptor URL of scheme and host followed by /d/desc.xml has the path
        	// /d/desc.xml. Removing that path leaves scheme and host, and an icon URI of /i.png is
        	// then appended to it.
        	if(index!=-1){
        		base=base.substring(0, index);
        	}
        	// A trailing slash is dropped so an icon URI that starts with "/" does not produce a
        	// double slash.
        	if(base!=null && base.endsWith("/")){
        		base=base.substring(0, base.length()-1);
        	}
        	deviceIconUrl=base+this.getItem(position).getDevice().getIcons()[0].getUri().toString();
        }
        if(deviceIconUrl!=null){
        	// Loading runs through the image loader. The listener writes its result into this
        	// row's holder.
        	ImageLoader.getInstance().loadImage(deviceIconUrl, new ThumbnailLoadListener(this, holder));
        }
        return convertView;
    }
}
