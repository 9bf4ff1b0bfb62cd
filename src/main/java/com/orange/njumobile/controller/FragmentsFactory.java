/*
 * Caches one factory per context and pushes a PolicyFragment into a given container, with custom
 * animations and a back stack entry. removePolicyFragmentFromStack pops that entry. Both methods
 * need a FragmentActivity context, because mHostingActivity is otherwise left null.
 */
package com.orange.njumobile.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.orange.njumobile.R;
import com.orange.njumobile.fragments.PolicyFragment;

public class FragmentsFactory {

    private static FragmentsFactory instance;
    private Context mContext;
    private FragmentActivity mHostingActivity;

    public FragmentsFactory(Context context){
        mContext = context;
        if (mContext instanceof FragmentActivity) {
            mHostingActivity = (FragmentActivity) mContext;
        }
    }

    public static FragmentsFactory getInstance(Context context){
        // A new activity (after rotation or reopening) gets a factory of its own.
        if (instance == null || instance.mContext != context){
            instance = new FragmentsFactory(context);
        }
        return instance;
    }

    public void createPolicyFragment(int containerId){
        PolicyFragment fragment = new PolicyFragment();
        FragmentTransaction transaction = mHostingActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
        transaction.replace(containerId, fragment);
        // The back stack entry lets the back key or removePolicyFragmentFromStack pop the fragment
        // again.
        transaction.addToBackStack(null);
        // It still commits after the activity has saved its state, but the change may then be lost
        // if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void removePolicyFragmentFromStack(){
        mHostingActivity.getSupportFragmentManager().popBackStack();
    }

}
