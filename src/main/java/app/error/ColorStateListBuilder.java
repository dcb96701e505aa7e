package app.error;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to create color state list for CheckBox button, checked or unchecked colors can be set.
 */
public final class ColorStateListBuilder {

    /**
     * These are raw lists. stateSets must hold only int[] and colors only Integer, or build fails
     * on the cast.
     */
    public final List stateSets = new ArrayList<>();
    public final List colors = new ArrayList<>();

    /**
     * Set the color and current state for the checked button.
     * @param color inserted a colors for the checked button.
     * @return returned ColorStateListBuilder with the button's checked or unchecked color.
     */
    public ColorStateListBuilder addChecked ( int color ) {
        // Entries are matched in the order they were added, and the first matching state set
        // decides the color. Adding a checked and an unchecked entry covers both states.
        stateSets.add ( new int[]{ android.R.attr.state_checked } );
        colors.add ( color );
        return this;
    }

    /**
     * Set the color and current state for the checked button.
     * @param color inserted a colors for the checked button.
     * @return returned ColorStateListBuilder with the button's checked or unchecked color.
     */
    public ColorStateListBuilder addChecked ( String color ) {
        // Color.parseColor throws IllegalArgumentException when the string is not a recognised
        // color.
        if ( TextUtils.isEmpty ( color ) ) {
            throw new IllegalArgumentException ( "Color argument cannot be empty" );
        }

        return addChecked ( Color.parseColor ( color ) );
    }


    /**
     * Set the color and current state for the unchecked button.
     * @param color inserted a colors for the unchecked button.
     * @return returned ColorStateListBuilder with the button's checked or unchecked color.
     */
    public ColorStateListBuilder addUnchecked ( int color ) {
        // A negated attribute matches when the view is not checked.
        stateSets.add ( new int[]{ -android.R.attr.state_checked } );
        colors.add ( color );
        return this;
    }

    /**
     * Set the color and current state for the unchecked button.
     * @param color inserted a colors for the unchecked button.
     * @return returned ColorStateListBuilder with the button's checked or unchecked color.
     */
    public ColorStateListBuilder addUnchecked ( String color ) {
        if ( TextUtils.isEmpty ( color ) ) {
            throw new IllegalArgumentException ( "Color argument cannot be empty" );
        }

        return addUnchecked ( Color.parseColor ( color ) );
    }

    /**
     * Builds the color state list for a CheckBox widget.
     * @return returns a color state list for a CheckBox widget.
     */
    public ColorStateList build () {
        // The two lists grow in pairs through the add methods, so index i of each belongs
        // together.
        if ( stateSets.isEmpty ( ) || colors.isEmpty ( ) ) {
            throw new IllegalStateException ( "No colors were set for any state" );
        }

        int[][] states = new int[stateSets.size ( )][];
        for ( int i = 0 ; i < stateSets.size ( ) ; i++ ) {
            states[i] = (int[]) stateSets.get ( i );
        }
        int[] colorsArray = new int[colors.size ( )];
        for ( int i = 0 ; i < colors.size ( ) ; i++ ) {
            colorsArray[i] = (int) colors.get ( i );
        }

        int[][] stateSet2 = new int[stateSets.size ( )][];
        for ( int i = 0 ; i < stateSets.size ( ) ; i++ ) {
            stateSet2[i] = states[i];
        }

        return new ColorStateList ( stateSet2, colorsArray );
    }

    /**
     * Method to check whether any state and color were added.
     *
     * @return true if no state or no color was added.
     */
    public boolean isEmpty ( ) {
        // Returns true when either list is empty, the same condition that makes build throw.
        return stateSets.isEmpty ( ) || colors.isEmpty ( );
    }
}
