/*
 * Shows one help page chosen by an integer. The host calls setPage before the view is created, and
 * onCreateView fills the two text views with that page's strings. onSaveInstanceState stores the
 * number so a re-created fragment shows the same page. Page 0 also adds an about layout and opens
 * a web page in an external viewer.
 */
package mag.com.control.ntspeak.demo.ui;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mag.com.control.ntspeak.demo.R;

public class HelpFragment extends Fragment  {

public TextView helpText;
public View rootView;
/**
 * Defaults to 0, which is the about page, when setPage is not called. It is kept in the saved
 * state, so a re-created fragment shows the same page.
 */
int page;

@Override
public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
	rootView = inflater.inflate(R.layout.fragment_help, container, false);
	// A saved value replaces whatever setPage set before re-creation.
	if (savedInstanceState != null) page = savedInstanceState.getInt("page");
    helpText = (TextView)rootView.findViewById(R.id.text_help);

    // A value outside 0 to 8 matches no case, leaving both text views as the layout defines them.
    switch (page) {
    case 0:
		showAboutLayout();
		// Because this runs inside onCreateView, the external viewer opens each time the page 0
		// view is created, including after re-creation.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://developer.example/"));
		startActivity(intent);
	    helpText.setText(R.string.about_text);
	    
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.menu3);
	    
    	break;
    case 1:
	    helpText.setText(R.string.info1);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.phelp);
    	break;
    case 2:
	    helpText.setText(R.string.info2);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.phelp2);
    	break;
    case 3:
	    helpText.setText(R.string.info3);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.phelp3);
    	break;
    case 4:
	    helpText.setText(R.string.info4);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.phelp4);
    	break;
    case 5:
	    helpText.setText(R.string.info5);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.phelp5);
    	break;
    case 6:
	    helpText.setText(R.string.info6);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.phelp6);
    	break;
    case 7:
	    helpText.setText(R.string.info7);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.phelp7);
    	break;
    case 8:
	    // Page 8 reuses the main text of page 7 and differs only in the second view.
	    helpText.setText(R.string.info7);
	    ((TextView)rootView.findViewById(R.id.help1)).setText(R.string.help10);
    	break;
    }
    return rootView;
}

/**
 * Only takes effect if called before onCreateView; a later call only changes what gets saved and
 * shown on the next creation.
 */
public void setPage(int pageNumber) {
	page=pageNumber;
}

@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putInt("page", page);
}

private void showAboutLayout() {
    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
    // The about layout is inflated with helplayout as its root and then added to the content_help
    // container.
    View layout = inflater.inflate(R.layout.about, (ViewGroup)rootView.findViewById(R.id.helplayout));
    ((LinearLayout)rootView.findViewById(R.id.content_help)).addView(layout);
}

@Override
public void onResume() {
	super.onResume();
	// Rebuilds the activity's options menu each time this page becomes visible.
	getActivity().invalidateOptionsMenu();
}

}
