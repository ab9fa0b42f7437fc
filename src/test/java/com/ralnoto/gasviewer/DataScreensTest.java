/*
 * Robolectric tests of the screens that browse stored measurements: the folder list, a folder's
 * file list, the bar graph, the select menu for mail, delete and rename, the camera image list and
 * the image view. Each test starts from one stored folder holding a three-row CSV written in
 * @Before. It launches screens through Host with the same extras the app passes between them, then
 * checks the rows shown, the next started intent and any dialog or toast. insertPicture adds a
 * picture to the media store the way the camera would.
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.gasviewer.view.ViewGraph;
import com.ralnoto.gasviewer.view.ViewGraphAxis;
import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.manager.MeasDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 7, 8, 9, 11, 12, 13 and 14: the stored data's screens. */
public class DataScreensTest extends AppTest {
    private static final String NAME = "2026_12_01 100000";

    private File folder;

    @Before
    public void storedFolder() {
        folder = new File(dataRoot(), NAME);
        // No row has a location; with alarm level 1000, the values 500, 1500 and 300 give one row
        // below the level, one above it, and one below it with error 6.
        Csv.write(folder, NAME + ".csv", 1000, "ppm-m", "",
                Csv.row(1, "10:00:00.0", 900, 500, 1, null, null),
                Csv.row(2, "10:00:00.5", 900, 1500, 1, null, null),
                Csv.row(3, "10:00:01.0", 900, 300, 6, null, null));
    }

    private static String path(File f) {
        // The trailing slash matches the FOLDER_PATH that the folder list passes on, as the first
        // test checks.
        return f.getPath() + "/";
    }

    private static List<String> rows(ListView list, int... textIds) {
        List<String> out = new ArrayList<String>();
        // Only children the ListView has laid out are read, so every row must fit on screen for
        // all of them to be seen.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int id : textIds) {
                // The texts of one row are joined with " | " in the order of textIds.
                sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            out.add(sb.toString());
        }
        return out;
    }

    private ActivityController<FileListActivity> fileList() {
        return Host.launch(FileListActivity.class, new Intent(Host.app(), FileListActivity.class)
                .putExtra("FOLDER_PATH", path(folder)).putExtra("FOLDER_NAME", NAME));
    }

    private ActivityController<SelectActivity> select(String type, String name, String fpath) {
        return Host.launch(SelectActivity.class, new Intent(Host.app(), SelectActivity.class)
                .putExtra("FTYPE", type).putExtra("FNAME", name).putExtra("FPATH", fpath));
    }

    /**
     * Returns the media store id taken from the last segment of the inserted row's uri; DATE_ADDED
     * is in seconds, and the image list shows the higher value first.
     */
    private static long insertPicture(File file, long dateAddedSeconds) {
        Host.writeJpeg(file, Color.GREEN);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.SIZE, file.length());
        row.put(MediaStore.Images.Media.DATE_ADDED, dateAddedSeconds);
        Uri uri = Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return Long.parseLong(uri.getLastPathSegment());
    }

    @Test
    public void foldersAreListedNewestFirstATapOpensTheFilesALongTapSelects() {
        // Two more folders whose names sort one after NAME and one before it, so the order check
        // covers both sides.
        new File(dataRoot(), "2026_12_03 090000").mkdirs();
        new File(dataRoot(), "2026_11_30 235959").mkdirs();
        ActivityController<ListActivity> list = Host.launch(ListActivity.class, new Intent(Host.app(), ListActivity.class));
        ListView view = (ListView) list.get().findViewById(R.id.listView01);
        List<String> names = rows(view, R.id.listItem01);
        assertEquals(List.of("2026_12_03 090000", NAME, "2026_11_30 235959"), names);
        // The second text of a row is the folder's modification time in the app's list format.
        assertEquals(Utility.mapDateToString(new java.util.Date(folder.lastModified())),
                ((TextView) view.getChildAt(1).findViewById(R.id.listItem02)).getText().toString());

        shadowOf(view).performItemClick(1);
        Intent files = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), files.getComponent().getClassName());
        assertEquals(path(folder), files.getStringExtra("FOLDER_PATH"));

        // The long click is called through the listener directly; FTYPE 0 marks a folder and 1 a
        // file, as the file list test shows.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 0);
        Intent select = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("0", select.getStringExtra("FTYPE"));
        assertEquals("2026_12_03 090000", select.getStringExtra("FNAME"));
    }

    @Test
    public void filesAreSortedByTypeWithLabelsSizesAndDatesAndOpenTheirViewers() {
        // run10 sorts before run9, which shows the names are compared as plain text, not as
        // numbers.
        Csv.write(folder, "run10.csv", 1000, "ppm-m", "");
        Csv.write(folder, "run9.csv", 1000, "ppm-m", "");
        Host.writeJpeg(new File(folder, NAME + "_map00.jpeg"), Color.BLUE);
        Host.writeJpeg(new File(folder, "20261201_100500.jpg"), Color.RED);
        // A header-only file with a .txt name falls into the Other group.
        Csv.write(folder, "notes.txt", 0, "", "");
        ActivityController<FileListActivity> files = fileList();
        ListView view = (ListView) files.get().findViewById(R.id.fileListView01);
        assertEquals(List.of(
                "Measurement | " + NAME + ".csv", "Measurement | run10.csv", "Measurement | run9.csv",
                "Map | " + NAME + "_map00.jpeg", "Picture | 20261201_100500.jpg", "Other | notes.txt"),
                rows(view, R.id.filelistItem00, R.id.filelistItem01));
        // The stored CSV is a few hundred bytes long and shows as 1KB.
        assertEquals("1KB", ((TextView) view.getChildAt(0).findViewById(R.id.filelistItem02)).getText().toString());
        assertEquals(NAME, ((TextView) files.get().findViewById(R.id.folderItem01)).getText().toString());

        shadowOf(view).performItemClick(0);
        Intent graph = shadowOf(files.get()).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        // Row 4 is the picture: three measurement rows and one map row come before it.
        shadowOf(view).performItemClick(4);
        Intent image = shadowOf(files.get()).getNextStartedActivity();
        assertEquals(CaptureViewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("20261201_100500.jpg", image.getStringExtra("FNAME"));
        // Row 5 is notes.txt.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(5), 5, 0);
        Intent select = shadowOf(files.get()).getNextStartedActivity();
        assertEquals("1", select.getStringExtra("FTYPE"));
        assertEquals("notes.txt", select.getStringExtra("FNAME"));

        shadowOf(files.get()).clickMenuItem(R.id.menu_picture);
        Intent pictures = shadowOf(files.get()).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(path(folder), pictures.getStringExtra("FOLDER_PATH"));
    }

    /** A canvas that keeps the texts drawn on it. */
    private static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<String>();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Recorded before drawing, so the test sees every text in the order it was drawn.
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    @Test
    public void aTappedCsvGivesBarsColouredByAlarmAndErrorWithItsScaleAndUnit() {
        ActivityController<FileListActivity> files = fileList();
        shadowOf((ListView) files.get().findViewById(R.id.fileListView01)).performItemClick(0);
        Activity graph = Host.follow(files).get();
        assertEquals(NAME + ".csv", ((TextView) graph.findViewById(R.id.graphTextView01)).getText().toString());
        assertEquals("(ppm-m)", ((TextView) graph.findViewById(R.id.graphTextView05)).getText().toString());
        assertFalse(graph.findViewById(R.id.graphButton01).isEnabled());

        ViewGraph bars = (ViewGraph) graph.findViewById(R.id.viewgraph);
        // The bitmap has the size of the laid-out view, so pixel positions match the view's
        // coordinates.
        Bitmap b = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        TextCanvas canvas = new TextCanvas(b);
        bars.draw(canvas);
        // bars 6 px wide from x = 126, growing up from y = 768
        assertEquals(Color.CYAN, b.getPixel(129, 760));
        // Row 2, 1500, is above 1000: red.
        assertEquals(Color.RED, b.getPixel(135, 760));
        // Row 3, below the alarm level but with error 6: yellow.
        assertEquals(Color.YELLOW, b.getPixel(141, 760));
        assertTrue(canvas.texts.contains(Utility.graphDateToString(Utility.stringToDate("2026/12/01 10:00:00.0"))));

        // The axis is the second child of the graph's grandparent layout.
        ViewGraphAxis axis = (ViewGraphAxis) ((android.view.ViewGroup) bars.getParent().getParent()).getChildAt(1);
        TextCanvas labels = new TextCanvas(Bitmap.createBitmap(200, 900, Bitmap.Config.ARGB_8888));
        axis.draw(labels);
        // Labels come from the top down in steps of 400, starting at 2,000, which is above the
        // largest value, 1500.
        assertEquals(List.of("2,000", "1,600", "1,200", "800", "400", "0"), labels.texts);

        // Unlike the first file, this one carries a distance and a located row, and with it
        // graphButton01 becomes enabled.
        Csv.write(folder, "ppm.csv", 1000, "ppm", "2.5",
                Csv.row(1, "10:00:00.0", 900, 500, 1, 35.68, 139.76));
        files = fileList();
        // ppm.csv sorts after the stored CSV, so it is the second row.
        shadowOf((ListView) files.get().findViewById(R.id.fileListView01)).performItemClick(1);
        graph = Host.follow(files).get();
        assertEquals("(ppm)", ((TextView) graph.findViewById(R.id.graphTextView05)).getText().toString());
        assertTrue(graph.findViewById(R.id.graphButton01).isEnabled());
    }

    @Test
    public void mailSendsTheFileOrEveryFileOfTheFolder() {
        Activity select = select("1", NAME + ".csv", path(folder)).get();
        shadowOf((ListView) select.findViewById(R.id.SelectListView)).performItemClick(0);
        Intent mail = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // A single file is sent as one EXTRA_STREAM file uri.
        assertEquals("file://" + new File(folder, NAME + ".csv").getAbsolutePath(),
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(select.isFinishing());

        Host.writeJpeg(new File(folder, "20261201_100500.jpg"), Color.RED);
        // FTYPE 0 with the data root means the whole folder, so the CSV and the picture go as two
        // streams.
        select = select("0", NAME, path(dataRoot())).get();
        shadowOf((ListView) select.findViewById(R.id.SelectListView)).performItemClick(0);
        mail = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void deleteAsksFirstForAFileAndForAFolder() {
        File pic = new File(folder, "20261201_100500.jpg");
        Host.writeJpeg(pic, Color.RED);
        Activity select = select("1", pic.getName(), path(folder)).get();
        // In the select list, position 1 is delete, 0 is mail and 2 is rename.
        shadowOf((ListView) select.findViewById(R.id.SelectListView)).performItemClick(1);
        assertTrue(dialogText().startsWith(s(R.string.delete_msg)));
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pic.exists());

        select = select("1", pic.getName(), path(folder)).get();
        shadowOf((ListView) select.findViewById(R.id.SelectListView)).performItemClick(1);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pic.exists());

        select = select("0", NAME, path(dataRoot())).get();
        shadowOf((ListView) select.findViewById(R.id.SelectListView)).performItemClick(1);
        assertTrue(dialogText().startsWith(s(R.string.delete_folder_msg)));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(folder.exists());

        // a folder already gone
        select = select("0", NAME, path(dataRoot())).get();
        shadowOf((ListView) select.findViewById(R.id.SelectListView)).performItemClick(1);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting a folder that is already gone still ends the screen instead of failing.
        assertTrue(select.isFinishing());
    }

    private EditText openRename(Activity select) {
        shadowOf((ListView) select.findViewById(R.id.SelectListView)).performItemClick(2);
        // The rename dialog shows the name without its suffix in editText.
        return (EditText) Host.dialog().findViewById(R.id.editText);
    }

    @Test
    public void renameRefusesEmptyAndTakenNamesAndRenamesOtherwise() {
        Csv.write(folder, "taken.csv", 1000, "ppm-m", "");
        Activity select = select("1", NAME + ".csv", path(folder)).get();
        EditText name = openRename(select);
        assertEquals(NAME, name.getText().toString());
        assertEquals(".csv", ((TextView) Host.dialog().findViewById(R.id.suffixText)).getText().toString());

        // A name made only of spaces counts as empty.
        name.setText("  ");
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(s(R.string.name_empty), lastToast());
        // "taken" plus the .csv suffix names a file that already exists.
        name.setText("taken");
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(s(R.string.already_exists), lastToast());
        // A refused name keeps the screen open for another try.
        assertFalse(select.isFinishing());

        // Spaces inside a name are accepted.
        name.setText("walk 1");
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(new File(folder, "walk 1.csv").exists());
        assertTrue(select.isFinishing());
    }

    @Test
    public void renameTakesOnlyAllowedCharactersWithinTheLengthForItsType() {
        EditText name = openRename(select("1", NAME + ".csv", path(folder)).get());
        name.setText("");
        // append goes through the input filters, so a refused character is dropped and a toast
        // says why.
        name.append("*");
        assertEquals("", name.getText().toString());
        assertEquals(s(R.string.invalid_character), lastToast());
        name.append("/");
        name.append("é");
        // Letters, digits, '-' and '_' pass, while '*', '/' and 'é' are dropped.
        name.append("ok-name_1");
        assertEquals("ok-name_1", name.getText().toString());
        name.setText("123456789012345678901234567890");
        // The limit leaves room for the suffix: 23 minus the 4 characters of ".csv" gives 19.
        assertEquals(23 - 4, name.getText().length());

        name = openRename(select("1", "20261201_100500.jpg", path(folder)).get());
        name.setText("123456789012345678901234567890");
        // 28 minus the 4 characters of ".jpg" gives 24.
        assertEquals(28 - 4, name.getText().length());
        name = openRename(select("0", NAME, path(dataRoot())).get());
        name.setText("123456789012345678901234567890");
        // Folder names have no suffix and take up to 20 characters.
        assertEquals(20, name.getText().length());
    }

    @Test
    public void deleteAndRenameAreNotOfferedWhileStoring() {
        // Marks storing as in progress.
        MeasDataManager.setSaved(true);
        Activity select = select("1", NAME + ".csv", path(folder)).get();
        Adapter adapter = ((ListView) select.findViewById(R.id.SelectListView)).getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Mail", adapter.getItem(0));
    }

    @Test
    public void theImageListShowsCameraPicturesNewestFirstAndCopiesTheSelectedIntoTheFolder() {
        File camera = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        insertPicture(new File(camera, "20261130_090000.jpg"), 1000);
        insertPicture(new File(camera, "20261201_090000.jpg"), 2000);
        // The png has the highest DATE_ADDED, yet it is left out of the list.
        insertPicture(new File(camera, "screenshot.png"), 3000);
        ActivityController<ImageListActivity> images = Host.launch(ImageListActivity.class,
                new Intent(Host.app(), ImageListActivity.class).putExtra("FOLDER_PATH", folder.getPath()));
        ListView list = images.get().getListView();
        assertEquals(List.of("20261201_090000.jpg", "20261130_090000.jpg"), rows(list, R.id.filenameTextView));
        // Copy stays disabled until a picture is picked.
        assertFalse(images.get().findViewById(R.id.copyButton).isEnabled());

        // Picks the older picture; with one picture picked, the dialog's first line is copy_msg1.
        shadowOf(list).performItemClick(1);
        assertTrue(images.get().findViewById(R.id.copyButton).isEnabled());
        images.get().findViewById(R.id.copyButton).performClick();
        assertEquals(s(R.string.copy_msg1), dialogText().split("\n")[0]);
        Host.press(DialogInterface.BUTTON_NEGATIVE);

        // Select all changes its label to unselect all, and with two pictures picked the dialog
        // shows copy_msg2.
        images.get().findViewById(R.id.selectButton).performClick();
        assertEquals(s(R.string.unselectall_button), ((TextView) images.get().findViewById(R.id.selectButton)).getText().toString());
        images.get().findViewById(R.id.copyButton).performClick();
        assertEquals(s(R.string.copy_msg2), dialogText().split("\n")[0]);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // Confirming copies both pictures into the folder under their own names and closes the
        // screen.
        assertTrue(new File(folder, "20261201_090000.jpg").exists());
        assertTrue(new File(folder, "20261130_090000.jpg").exists());
        assertTrue(images.get().isFinishing());
    }

    @Test
    public void theImageViewShowsTheImage() {
        Host.writeJpeg(new File(folder, "20261201_100500.jpg"), Color.RED);
        Activity view = Host.launch(CaptureViewActivity.class, new Intent(Host.app(), CaptureViewActivity.class)
                .putExtra("FNAME", "20261201_100500.jpg").putExtra("FPATH", path(folder))).get();
        assertEquals("20261201_100500.jpg", view.getTitle().toString());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) view.findViewById(R.id.captureview)).getDrawable();
        assertNotNull(shown);
        assertEquals(64, shown.getBitmap().getWidth());
    }

    @Test
    @Config(qualifiers = "+large")
    public void theCameraOnATabletRegistersItsPictureForTheImageList() {
        ActivityController<FileListActivity> files = fileList();
        shadowOf(files.get()).clickMenuItem(R.id.menu_camera);
        // Host plays the camera's answer and returns the file the picture was saved to.
        File picture = Host.answerCamera(files);
        // The picture lands in the camera folder, where the image list then finds it.
        assertTrue(picture.getPath().contains("/DCIM/Camera/"));

        ActivityController<ImageListActivity> images = Host.launch(ImageListActivity.class,
                new Intent(Host.app(), ImageListActivity.class).putExtra("FOLDER_PATH", folder.getPath()));
        assertEquals(List.of(picture.getName()), rows(images.get().getListView(), R.id.filenameTextView));
    }

    @Test
    public void theCameraOnAPhoneIsStartedWithoutAResult() {
        ActivityController<FileListActivity> files = fileList();
        shadowOf(files.get()).clickMenuItem(R.id.menu_camera);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(files.get()).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Robolectric records -1 for a plain startActivity, so on a phone the camera is started
        // without waiting for a result.
        assertEquals(-1, camera.requestCode);
        // No output file is named in the camera intent.
        assertFalse(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
    }
}
