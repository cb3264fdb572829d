/*
 * RecyclerView adapter with three fixed rows: my location, search and favorite, each with a label
 * from string resources and a matching icon. onCreateViewHolder delegates to
 * createRouteInputViewHolder and onBindViewHolder to bindRouteInput. Every holder this adapter
 * creates is a RouteInputViewHolder, so the cast in onBindViewHolder always holds.
 */
package com.beldario.appid0.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid0.R;

public class RouteInputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private String[] labels;

    public RouteInputAdapter(Context context) {
        this.context = context;
        // The array order must match the switch cases in bindRouteInput, so each label pairs with
        // its icon.
        this.labels = new String[] {
                context.getString(R.string.routing_my_location),
                context.getString(R.string.default_search),
                context.getString(R.string.default_favorite)
        };
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    public RouteInputViewHolder createRouteInputViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the parent's context, with attach set to false because RecyclerView adds
        // the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_input_adapter, parent, false);
        return new RouteInputViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRouteInput((RouteInputViewHolder)holder, position);
    }

    public void bindRouteInput(RouteInputViewHolder holder, int position) {
        holder.labelView.setText(labels[position]);
        // Only positions 0 to 2 set an icon. getItemCount is the length of the three labels, so no
        // other position reaches this switch.
        switch(position) {
            case 0:
                holder.iconView.setImageResource(R.drawable.ic_my_location_black_24dp);
                break;
            case 1:
                holder.iconView.setImageResource(R.drawable.ic_search_black_24dp);
                break;
            case 2:
                holder.iconView.setImageResource(R.drawable.ic_favorite_black_24dp);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRouteInputViewHolder(parent, viewType);
    }

    /**
     * The holder looks up both child views once, so binding only sets text and images.
     */
    public static class RouteInputViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;
        public ImageView iconView;

        public RouteInputViewHolder(View itemView) {
            super(itemView);

            labelView = (TextView) itemView.findViewById(R.id.route_input_adapter_tv);
            iconView = (ImageView) itemView.findViewById(R.id.route_input_adapter_iv);

        }
    }
}
