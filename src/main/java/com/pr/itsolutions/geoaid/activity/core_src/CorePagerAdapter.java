/*
 * Feeds the core screen's pager three pages: mud washing at 0, a root frame at 1, and additional
 * description at 2. The frame's content is swapped by CoreNavListener between the root fragment,
 * the layer list (CoreLevels) and the new-layer form (NewCore). currentFragment records what the
 * frame shows. It decides what getItem returns for page 1, which pages getItemPosition reports as
 * gone, and whether the pager may be swiped. Swiping is locked on the root and new-layer screens
 * and unlocked on the others.
 */
package com.pr.itsolutions.geoaid.activity.core_src;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.fragments.CoreAdditionalData;
import com.pr.itsolutions.geoaid.fragments.CoreLevels;
import com.pr.itsolutions.geoaid.fragments.CoreWasher;
import com.pr.itsolutions.geoaid.fragments.LockableViewPager;
import com.pr.itsolutions.geoaid.fragments.NewCore;

import navigation.BoreholeNavigator;
import root.CoreRootFragment;

public class CorePagerAdapter extends FragmentPagerAdapter {
    public LockableViewPager pager;
    public FragmentManager fragmentManager;
    /**
     * A single instance is handed to every fragment it creates, so all navigation goes back
     * through this adapter's state.
     */
    CoreNavListener navListener = new CoreNavListener();
    public Fragment currentFragment;
    public CorePagerAdapter(@NonNull FragmentManager fm, LockableViewPager pager) {
        super(fm);
        this.fragmentManager = fm;
        this.pager = pager;
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * POSITION_NONE tells the ViewPager that a page object is gone, so the next
     * notifyDataSetChanged destroys and rebuilds it. A CoreLevels, NewCore or CoreWasher page is
     * dropped whenever it is not the current fragment, so the washer page is rebuilt on most
     * refreshes. Any other object keeps its place.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof CoreLevels && !(currentFragment instanceof CoreLevels)) {
            return POSITION_NONE;
        }
        if (object instanceof NewCore && !(currentFragment instanceof NewCore)) {
            return POSITION_NONE;
        }
        if (object instanceof CoreWasher && !(currentFragment instanceof CoreWasher)) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Pluczka";

            case 2:
                return "Opis";

            case 1:
                return "Warstwy";

            default:
                return null;
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                if(currentFragment == null) {
                    CoreRootFragment fragment = CoreRootFragment.newInstance();
                    fragment.navigator = navListener;
                    currentFragment = fragment;
                }
                return currentFragment;
            case 2:
                return CoreAdditionalData.newInstance();
            case 0:
            default:
                return CoreWasher.newInstance();
        }
    }

    /**
     * Null is ignored. Types outside the two groups below are recorded but leave the swipe setting
     * as it is.
     */
    public void setCurrentFragment(Fragment fr){
        if(fr != null) {
            currentFragment = fr;
            if (fr instanceof CoreRootFragment || fr instanceof NewCore) {
                pager.setSwipeable(false);
            } else if (fr instanceof CoreLevels ||
                    fr instanceof CoreWasher ||
                    fr instanceof CoreAdditionalData) {
                pager.setSwipeable(true);
            }
        }
    }

    /**
     * Moves one step at a time: from the root, the new-layer form or the washer it goes to the
     * layer list, and from the layer list it goes to the new-layer form.
     */
    public final class CoreNavListener implements BoreholeNavigator {
        private void refreshPager(){
            notifyDataSetChanged();
        }

        @Override
        public void onStepChanged(Bundle bundle) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment newFragment;
            if(currentFragment instanceof CoreRootFragment
                    || currentFragment instanceof NewCore
                    || currentFragment instanceof CoreWasher) {
                // Popping the named entry inclusively first leaves at most one entry of each name
                // on the back stack.
                fragmentManager.popBackStack("CORE_LEVELS", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                pager.setSwipeable(true);
                newFragment = CoreLevels.newInstance(bundle);
                ((CoreLevels)newFragment).navigator = navListener;
                currentFragment = newFragment;
                transaction.replace(R.id.root_frame, newFragment, "CORE_LEVELS");
                transaction.addToBackStack("CORE_LEVELS");
            } else if(currentFragment instanceof CoreLevels){
                fragmentManager.popBackStack("NEW_CORE", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                pager.setSwipeable(false);
                newFragment = NewCore.newInstance(bundle);
                ((NewCore)newFragment).layerSaver = navListener;
                currentFragment = newFragment;
                transaction.replace(R.id.root_frame, newFragment, "NEW_CORE");
                transaction.addToBackStack("NEW_CORE");
            }
            transaction.commit();
            // Posted rather than called here, so the pager refresh runs on a later main-thread
            // pass, after the fragment has been replaced.
            pager.post(this::refreshPager);
        }
    }

}
