/*
 * Feeds a list of Route entries into a RecyclerView, inflating one card per row and forwarding
 * card taps to the owning route search fragment by row position. Each bound row gets its icon and
 * tint from substrings of its route code, so the list can mix special rows with ordinary places.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {
    static final String TAG = "RouteAdapter";

    public MainActivity aParent;
    public RouteSearchFragment frRouteSearch;
    private List<Route> routes;
    private Context context;


    /**
     * The casts throw ClassCastException unless the context is a MainActivity and the fragment a
     * RouteSearchFragment. The list is kept by reference, so later changes to it show only after
     * the adapter is notified.
     */
    public RouteAdapter(Context context, Fragment fragment, List<Route> routes) {
        this.aParent = (MainActivity) context;
        this.frRouteSearch = (RouteSearchFragment) fragment;
        this.routes = routes;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder vw, int position) {
        String sRouteCd = routes.get(position).sRouteCd;
        String sRouteName = routes.get(position).sRouteName;
        String sPackageName = context.getPackageName();
        Resources rs = context.getResources();

        Log.d(TAG, String.format("getRouteLocation position=%d sRouteCd=%s sRouteName=%s", position, sRouteCd, sRouteName));

        // The icon is picked by substring: any code containing "current" gets the near-me icon,
        // and every other code gets the place icon, both looked up by name at runtime.
        int iIconId;
        if (sRouteCd.indexOf("current") >= 0) {
            iIconId = rs.getIdentifier("drawable/ic_near_me_black_24dp", "drawable", sPackageName);
        } else {
            iIconId = rs.getIdentifier("drawable/ic_place_black_24dp", "drawable", sPackageName);
        }
        vw.ivIcRoute.setImageDrawable(rs.getDrawable(iIconId));
        // A code containing "loading" tints both icon and text with the inactive colour; this test
        // is independent of the icon test, so one code can match both.
        int iColorId;
        if (sRouteCd.indexOf("loading") >= 0) {
            iColorId = rs.getIdentifier("route_text_inactive", "color", sPackageName);
        } else {
            iColorId = rs.getIdentifier("route_text", "color", sPackageName);
        }

        vw.ivIcRoute.setColorFilter(rs.getColor(iColorId));
        vw.tvRouteName.setTextColor(rs.getColor(iColorId));
        vw.tvRouteName.setText(sRouteName);
        vw.cvRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frRouteSearch.onClickRoute(vw.getAdapterPosition());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View vw = LayoutInflater.from(context).inflate(R.layout.route, viewGroup, false);
        return new ViewHolder(vw);
    }

    /**
     * Caches the card, name and icon views found once at creation, so binding skips repeated
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cvRoute;
        TextView tvRouteName;
        ImageView ivIcRoute;


        public ViewHolder(View vw) {
            super(vw);

            cvRoute = (CardView) vw.findViewById(R.id.route);
            tvRouteName = (TextView) vw.findViewById(R.id.route_name);
            ivIcRoute = (ImageView) vw.findViewById(R.id.ic_route);
        }
    }
}
