/*
 * Lists group projects as cards whose detail part opens and closes with a 300 ms height animation
 * when the header is tapped. Each holder measures its row once, after the first layout, and uses
 * 1.15 times that height as the open height. `bind` fills the labels: a type name, with an ISO or
 * PN mark for soil-layer types, and a test count parsed from the project's points. The add button
 * passes the bound project to `ProjectRemoteManager.addGroupProject`. The running animator is
 * stored in the view's tag, so a new toggle can cancel the one still running.
 */
package com.pr.itsolutions.geoaid.adapters;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.ProjectRemoteManager;
import com.pr.itsolutions.geoaid.types.GroupProject;

import app.geo.dictionary.GeoDictionaries;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;

public class GroupProjectsAdapter extends RecyclerView.Adapter<GroupProjectsAdapter.GroupProjectHolder> {
    private List<GroupProject> projects;

    public GroupProjectsAdapter(List<GroupProject> projects) {
        this.projects = projects;
    }

    /**
     * The height is in pixels; every animation lasts 300 ms.
     */
    private void collapse(final View v, int height) {
        ValueAnimator anim = ValueAnimator.ofInt(height, 0);
        anim.setDuration(300);
        anim.addUpdateListener(valueAnimator -> onCollapseStep(v, valueAnimator));
        // A running expansion is cancelled, so its later frames do not size the part again.
        if (v.getTag() instanceof ValueAnimator) ((ValueAnimator) v.getTag()).cancel();
        v.setTag(anim);
        anim.start();
    }

    private void expand(final View v, int height) {
        // The part is made visible before growing, so its height changes can be seen from the
        // first frame.
        v.setVisibility(View.VISIBLE);
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ValueAnimator anim = ValueAnimator.ofInt(0, height);
        anim.setDuration(300);
        anim.addUpdateListener(valueAnimator -> onExpandStep(v, valueAnimator));
        // A running collapse is cancelled, so its last frame does not hide the expanded part.
        if (v.getTag() instanceof ValueAnimator) ((ValueAnimator) v.getTag()).cancel();
        v.setTag(anim);
        anim.start();
    }

    /**
     * Writes each animated value into the part's layout height; on the final value 0 the part is
     * set to `GONE`, so it takes no space.
     */
    private static void onCollapseStep(View v, ValueAnimator val) {
        int value = (Integer) val.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = value;
        v.setLayoutParams(layoutParams);

        if ((Integer) val.getAnimatedValue() == 0)
            v.setVisibility(View.GONE);
    }

    /**
     * The part ends with a fixed pixel height equal to the value passed to `expand`.
     */
    private static void onExpandStep(View v, ValueAnimator val) {
        int value = (Integer) val.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = value;
        v.setLayoutParams(layoutParams);
    }


    @Override
    public void onBindViewHolder(GroupProjectHolder holder, int position) {
        GroupProject GroupProject = projects.get(position);
        holder.bind(GroupProject);
    }



    @Override
    public GroupProjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expandable_group_project_view, parent, false);

        return new GroupProjectHolder(v);

    }


    @Override
    public int getItemCount() {
        return projects.size();
    }

    /**
     * The open state and the measured height belong to the holder, and `bind` does not change
     * them.
     */
    public class GroupProjectHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.project_name_tv)
        TextView project_name_tv;
        @BindView(R.id.project_date_tv)
        TextView project_date_tv;
        @BindView(R.id.project_city_tv)
        TextView project_city_tv;
        @BindView(R.id.points_number_tv)
        TextView points_number_tv;
        @BindView(R.id.master_tv)
        TextView master_tv;
        @BindView(R.id.projectElement)
        LinearLayout projectElement;
        @BindView(R.id.addGroupProjectBtn)
        FloatingActionButton addGroupProjectBtn;
        @BindView(R.id.expandable_part)
        RelativeLayout expandable_part;

        private GroupProject project = null;
        private boolean expanded = false;
        /**
         * Used until the first layout pass replaces it with the measured value.
         */
        private int expandedHeight = 240;


        public GroupProjectHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself, so the height is measured only once; a
                            // 200 px row gives an open height of about 230 px.
                            itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            expandedHeight = (int) (itemView.getHeight() * 1.15);
                        }
                    });
            projectElement.setOnClickListener(this::onToggleExpand);
            addGroupProjectBtn.setOnClickListener(this::onAddGroupProject);

        }

        /**
         * The flag flips at once, so a second tap during an animation reverses it, and the tag
         * logic cancels the animation still running.
         */
        private void onToggleExpand(View view) {
            if (expanded)
                collapse(expandable_part, expandedHeight);
            else
                expand(expandable_part, expandedHeight);
            expanded = !expanded;
        }

        private void onAddGroupProject(View view) {
            // Taps before the first `bind` are ignored.
            if (project == null) return;
            ProjectRemoteManager.addGroupProject(project);
        }


        void bind(GroupProject project) {
            StringBuilder sb = new StringBuilder();
            // `AppUtils.testTypeIndex` turns the type into an index into
            // `GeoDictionaries.projectTypes`; the mark is appended without a space.
            sb.append(GeoDictionaries.projectTypes[AppUtils.testTypeIndex(project.type)]);
            if (AppUtils.isSoilLayer(project.type))
                sb.append(project.iso ? "(ISO)" : "(PN)");
            project_city_tv.setText(sb.toString());
            project_name_tv.setText(project.project_name);
            project_date_tv.setText(project.projectDate);
            master_tv.setText("Założył: " + project.master);
            // The count stays 0 when there are no points or when parsing them fails; a failure is
            // only logged.
            Integer pointsNum = 0;
            try {
                if (project.points != null) pointsNum = ProjectRemoteManager.parseGroupProjectPoints(project.points).size();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            points_number_tv.setText("Liczba badań: " + pointsNum);
            // Kept for the add button's handler.
            this.project = project;
        }


    }


}
