// Stand-in for FileChooserActivity of the afiledialog library (ar.com.daidalos.afiledialog), an
// unpublished library project. Written from the caller (MainActivity.openFileChooser and its
// onActivityResult): a small file chooser with its UI built in code. It lists the folders and files
// of external storage, the files filtered by the regex in extra "input_regex_filter" (matched on the
// file name); tapping a folder opens it, tapping a file returns RESULT_OK with the chosen
// java.io.File as extra "output_file_object".
package ar.com.daidalos.afiledialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends Activity {

    private ListView listView;
    private String regexFilter;
    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regexFilter = getIntent().getStringExtra("input_regex_filter");
        listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File chosen = entries.get(position);
                if (chosen.isDirectory()) {
                    showFolder(chosen);
                } else {
                    Intent result = new Intent();
                    result.putExtra("output_file_object", chosen);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        setContentView(listView);
        showFolder(Environment.getExternalStorageDirectory());
    }

    /** Lists the folder's subfolders, then its files that match the filter, each by name. */
    private void showFolder(File folder) {
        setTitle(folder.getAbsolutePath());
        File[] children = folder.listFiles();
        if (children == null)
            children = new File[0];
        Arrays.sort(children);
        entries.clear();
        List<String> names = new ArrayList<String>();
        for (File child : children) {
            if (child.isDirectory()) {
                entries.add(child);
                names.add(child.getName() + "/");
            }
        }
        for (File child : children) {
            if (child.isFile() && (regexFilter == null || child.getName().matches(regexFilter))) {
                entries.add(child);
                names.add(child.getName());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
