package com.zalveno.ztteacher.fragment.news.contact;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.List;
import java.util.Map;

/**
 * The chat groups of a class, one row each with the group's name (groupName); a tap goes to the
 * listener with the row's position. The list is the caller's, so refilling it and notifying shows
 * the new rows.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.GroupHolder> {
    private final LayoutInflater inflater;
    private final List<Map> groups;
    private final OnItemClickListener listener;

    public ContactAdapter(Context context, List<Map> groups, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(inflater.inflate(R.layout.contact_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final GroupHolder holder, int position) {
        holder.name.setText(MapUtil.getStringOrEmpty(groups.get(position), "groupName"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView name;

        GroupHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_group_name);
        }
    }
}
