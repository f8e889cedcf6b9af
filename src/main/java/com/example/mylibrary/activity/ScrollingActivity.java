/*
 * Base activity that wraps subclass content in a fixed scrolling layout with a toolbar, an app bar
 * and a coordinator. The constructors or setters capture a theme and colors, and onCreate applies
 * them before the base layout is inflated. After that, setContentView and findViewById are
 * redirected into the inner body container, so subclasses inflate and look up only their own
 * views. Validation helpers walk the body for empty EditText fields or check spinners, focus the
 * first failing field and show a message through Alert.
 */
package com.example.mylibrary.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.example.mylibrary.Design.Size;
import com.example.mylibrary.R;
import com.example.mylibrary.UI.Alert;

public class ScrollingActivity extends AppCompatActivity{

    protected CoordinatorLayout coordinator;
    protected Toolbar toolbar;
    protected Alert alert;

    private RelativeLayout body;
    private AppBarLayout appBar;

    /**
     * Theme resource id stored by setTheme and applied in onCreate; 0 means none was set and the
     * manifest theme stays.
     */
    private int Theme = 0;
    // Set when the constructor is given a theme, so the framework's later setTheme call with the
    // manifest theme does not replace it.
    private boolean temaDoConstrutor = false;
    /**
     * Toolbar color; if it is still 0 when onCreate runs, colorPrimary is resolved from the
     * current theme instead.
     */
    private int colorPrimary = 0;
    private int colorPrimaryDark = 0;
    /**
     * True only after the two-color constructor; it gates the status-bar tint in onCreate.
     */
    private boolean paint = false;

    public ScrollingActivity(){
        super();
    }

    public ScrollingActivity(int Theme){
        super();
        // This runs while temaDoConstrutor is still false, so the id is stored; once the flag is
        // set, every later setTheme call is ignored.
        setTheme(Theme);
        temaDoConstrutor = true;
    }

    public ScrollingActivity(int ColorPrimary, int ColorPrimaryDark){
        super();
        setColorPrimary(ColorPrimary);
        setColorPrimaryDark(ColorPrimaryDark);
        paint = true;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // Applied before super.onCreate so the theme is in effect when the base layout inflates.
        if( Theme != 0 )
            super.setTheme(Theme);

        // The status bar color can be set only from API 21, so on older versions the dark color is
        // ignored.
        if( paint && Build.VERSION.SDK_INT >= 21 ){

            Window window = getWindow();
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor( colorPrimaryDark );
        }

        if( colorPrimary == 0 ) {
            TypedValue TV = new TypedValue();
            // With resolveRefs true, references are followed, so TV.data ends up holding the final
            // color value.
            getTheme().resolveAttribute(R.attr.colorPrimary, TV, true);

            setColorPrimary(TV.data);
        }

        super.onCreate( savedInstanceState );
        super.setContentView( R.layout.activity_scrolling );

        alert = new Alert( this );
        // super.findViewById is needed here because the override below searches only inside body.
        body = (RelativeLayout) super.findViewById( R.id.body );
        toolbar = (Toolbar) super.findViewById( R.id.toolbar );
        appBar = (AppBarLayout) super.findViewById( R.id.app_bar );

        toolbar.setBackgroundColor( colorPrimary );
        setSupportActionBar(toolbar);

        coordinator = (CoordinatorLayout) super.findViewById(R.id.coordinatorLayout);
    }


    @Override
    public void setContentView( int layout ){

        // Each call replaces the content by clearing body first. body is assigned only in
        // onCreate, so calling this earlier throws NullPointerException.
        body.removeAllViews();
        // With a null parent, the inflated root's layout_ attributes are not applied and body
        // gives it default layout params.
        View v = getLayoutInflater().inflate( layout, null );
        body.addView( v );
    }


    @Override
    public View findViewById( int id ){
        // Views in the toolbar, app bar or coordinator are not reachable here; only body's subtree
        // is searched.
        return body.findViewById( id );
    }


    public void setAllFieldsRequired(){

        // Only the first empty EditText in layout order is reported and focused.
        EditText editText = traverseEditTexts( body );
        if( editText != null ){
            alert.simpleLongAlert("Preencha todos os campos!");
            editText.requestFocus();
        }
    }

    protected boolean isFilled( EditText editText ){

        // Empty means zero characters, so text made only of spaces counts as filled.
        if(editText.getText().toString().length() == 0 ) {
            editText.setHintTextColor( Color.RED );
            editText.requestFocus();
            // A null hint becomes an empty label, and asterisks are removed for the message, e.g.
            // hint "Email*" gives "Email".
            String hint = editText.getHint() == null ? "" : editText.getHint().toString();

            alert.simpleLongAlert( "Preencha o campo " + hint.replace("*","") + "!" );

            return false;
        }

        // Resets a hint color that an earlier failed check may have turned red.
        editText.setHintTextColor( Color.GRAY );
        return true;
    }

    protected boolean isFilled( Spinner spinner ){

        //se o spinner não possuir item selecionado
        if( spinner.getSelectedItemPosition() == 0 ){

            spinner.requestFocus();
            // The spinner's tag serves as its label; with a null or empty tag the check still
            // fails but no alert is shown.
            String hint = (String) spinner.getTag();

            if( hint != null && !hint.equals("") )
                alert.simpleLongAlert("Preencha o campo " + hint + "!");

            return false;
        }
        return true;
    }

    protected boolean isFilled(Spinner spinner , String hint){
        if(spinner.getSelectedItemPosition() == 0 ){
            spinner.requestFocus();
            // Unlike the tag-based overload, the message is always shown here.
            alert.simpleLongAlert( "Preencha o campo "+hint+"!");
            return false;
        }
        return true;
    }

    protected boolean isFilled( EditText editText , String hint ){

        if(editText.getText().toString().length() == 0 ) {
            editText.setHintTextColor( Color.RED );
            editText.requestFocus();

            // The given text is shown as-is, without the "Preencha o campo" template.
            alert.simpleLongAlert( hint );

            return false;
        }

        editText.setHintTextColor( Color.GRAY );
        return true;
    }

    /**
     * Depth-first search in child order that returns the first EditText with empty text, or null.
     * A nested group that yields null does not stop the loop, so later siblings are still checked.
     */
    private EditText traverseEditTexts( ViewGroup v) {
        EditText invalidFieldEncontred = null;

        for( int i = 0; i < v.getChildCount(); i++ ) {

            View child = v.getChildAt( i );

            if( child instanceof EditText ){
                EditText editText = (EditText) child;

                if( editText.getText().length() == 0 )
                    return editText;
            }

            else if( child instanceof ViewGroup ){
                invalidFieldEncontred = traverseEditTexts( (ViewGroup) child );

                if( invalidFieldEncontred != null )
                    break;
            }

        }
        return invalidFieldEncontred;
    }

    protected boolean validateFields(){
        // The found field is passed to isFilled so it gets the red hint, focus and message.
        EditText error = traverseEditTexts( body );

        if( error != null )
            isFilled( error );

        return error == null;
    }


    @Override
    public void setTheme(int theme) {
        // Only records the id; it takes effect when onCreate hands it to super.setTheme, so a call
        // made after onCreate has no effect.
        if( !temaDoConstrutor )
            Theme = theme;
    }

    public void setColorPrimary(int colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public void setColorPrimaryDark(int colorPrimaryDark) {
        this.colorPrimaryDark = colorPrimaryDark;
    }

    public void setAppBarHeight( float heightPercentage ){
        Size size = new Size( this );
        // The percentage is truncated to int first, so 33.9 becomes 33. appBar is assigned in
        // onCreate, so call this afterwards.
        size.setSize( appBar , 100 , (int) heightPercentage );
    }
}
