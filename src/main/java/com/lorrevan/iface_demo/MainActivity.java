/*
 * Hosts the app's one screen container and swaps fragments into it, starting with the main menu on
 * a fresh launch. Other code calls switchFragment to show a screen, optionally recording it on the
 * back stack, and popupFragment to go back one step. A back press finishes the activity only while
 * the main menu was the last fragment switched in.
 */
package com.lorrevan.iface_demo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrevan.iface_demo.fragment.MainMenuFragment;

public class MainActivity extends AppCompatActivity {
    private Fragment mCurrentFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Skipped when restoring state, because the fragment manager recreates the earlier
        // fragments itself and adding the menu again would stack a duplicate.
        if (savedInstanceState == null) {
            switchFragment(new MainMenuFragment(), false);
        }
    }

    public void switchFragment(Fragment targetFragment, boolean pushInStack) {
        mCurrentFragment = targetFragment;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The class name serves as both the fragment tag and the back-stack entry name.
        transaction.replace(R.id.rootView, targetFragment, targetFragment.getClass().getName());
        if (pushInStack) {
            transaction.addToBackStack(targetFragment.getClass().getName());
        }
        transaction.commit();
    }

    public void popupFragment() {
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStack();
    }

    @Override
    public void onBackPressed() {
        // mCurrentFragment is only updated by switchFragment, so after popupFragment or a
        // back-stack pop it still names the fragment that was removed.
        if (mCurrentFragment instanceof MainMenuFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
