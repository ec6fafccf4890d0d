/*
 * A button labelled "Download file" that opens a save dialog preset to the wrapped file's name and
 * writes the file's bytes to the chosen location. If the dialog is cancelled, nothing is written,
 * and write errors are only printed.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javafx.scene.control.Button;
import javafx.stage.FileChooser;

import new_build.models.common.data.SepFile;

public class DownloadButton extends Button
{
	private SepFile file;
	public DownloadButton(SepFile fileToDownload)
	{
		super("Download file");
		this.file = fileToDownload;
		this.setOnAction(event -> letUserSaveFile());
	}
	private void letUserSaveFile()
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialFileName(this.file.getName());
		File file = fileChooser.showSaveDialog(this.getScene().getWindow());
		if (file != null)
		{
			try
			{
				// try-with-resources closes the stream even when the write throws.
				try (FileOutputStream fileWriter = new FileOutputStream(file))
				{
					fileWriter.write(this.file.getByteData());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
