/*
 * Records and plays one audio answer in a form list row, using a temp file in the cache directory
 * as the shared buffer for both. Bound bytes are written to that file, recordings are written into
 * it, and stopping a recording reads it back and saves the bytes through the controller under the
 * element's primary key. Recording and playback exclude each other: starting one disables the
 * other button until it stops or completes. disable() turns both buttons off.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioListViewItem extends ZCInlineEditListViewItem implements MediaPlayer.OnCompletionListener, View.OnClickListener {

	private ImageView _recordButton;
	private ImageView _playButton;
	private boolean _recording = false;	

	/**
	 * A single recorder and player per row, returned to their idle state with reset() after each
	 * use so they can be configured again.
	 */
	final MediaRecorder _recorder = new MediaRecorder();
	final MediaPlayer _player = new MediaPlayer();
	private boolean _playing = false;
	/**
	 * Stays null if temp file creation failed in the constructor.
	 */
	private File _soundFile;

	private byte[] _soundData;
	private boolean _disabled = false;


	public AudioListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			_soundFile = File.createTempFile("Recording-", null, getContext().getCacheDir());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		_recordButton = (ImageView) findViewById(R.id.record_button);
		_recordButton.setOnClickListener(this);

		_playButton =  (ImageView) findViewById(R.id.play_button);
		_playButton.setOnClickListener(this);

		_player.setOnCompletionListener(this);
	}

	public void setElementAndDataObject(final ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);
		// Reference comparison means the file is rewritten only for a different array. Null data
		// clears the file.
		if (_soundData != dataObject) {
			_soundData = (byte[])dataObject;
			writeSoundDataToTempFile();
		}
		_disabled = false;
		// Rebinding must not re-enable a row disabled because recording was refused.
		_recordButton.setEnabled(mayRecord());
	}

	/**
	 * Playback reads from the file, not from _soundData, so the file must be rewritten whenever
	 * the bound bytes change.
	 */
	private void writeSoundDataToTempFile() {
		try {
			if (_soundData != null) {
				try (FileOutputStream fos = new FileOutputStream(_soundFile)) {
					fos.write(_soundData);
				}
			} else if (_soundFile != null) {
				_soundFile.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recording is allowed only in an editable row, when the controller does not block audio, and
	 * when disable() has not been called since the last bind.
	 */
	private boolean mayRecord() {
		return !isReadOnly() && !mController.shouldDisableAllAudioElements() && !_disabled;
	}

	public void onClick(View v) {
		if(v == _recordButton){
			if (_recording) {
				try {
					// The recording is read back from the temp file in 8000-byte chunks and handed
					// to the controller as one byte array.
					_recorder.stop();
					_recorder.reset();
					_recording = false;
					FileInputStream is = new FileInputStream(_soundFile);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer  = new byte[8000];
					int read;
					while ((read = is.read(buffer)) != -1) {
						bos.write(buffer, 0, read);
					}
					is.close();
					bos.close();
					
					mController.saveObject(bos.toByteArray(), mElement.getPrimaryKey());

				} catch  (RuntimeException e) {
					e.printStackTrace();
					_recorder.reset();
					_recording = false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs whether or not saving succeeded, so the row always leaves the recording
				// state.
				_playButton.setEnabled(true);
				_recordButton.setImageResource(R.drawable.btn_record);
			} else {
				try {
					// MediaRecorder requires this order: source, format, encoder, output file,
					// prepare, then start. A failure at any step resets it for the next attempt.
					_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

					_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					_recorder.setOutputFile(_soundFile.getCanonicalPath());
					_recorder.prepare();

					_recorder.start();
					_recording = true;

					_recordButton.setImageResource(R.drawable.stop);
					_playButton.setEnabled(false);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					_recorder.reset();
				} catch (IOException e) {
					e.printStackTrace();
					_recorder.reset();
				}
			}
		} else if (v == _playButton) {
			if (_playing) {
				try {
					_player.stop();
					_player.reset();
					_playing = false;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				_playButton.setImageResource(R.drawable.btn_play);
				if(mayRecord()){
					_recordButton.setEnabled(true);
				}
			} else {
				try {
					FileInputStream fis = new FileInputStream(_soundFile);
					try {
						_player.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}

					_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					_player.setLooping(false);
					_player.prepare();

					_player.start();

					_playing = true;
					// Recording is blocked during playback because both use the same temp file.
					_recordButton.setEnabled(false);
					_playButton.setImageResource(R.drawable.pause);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					_player.reset();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					_player.reset();
				} catch (IOException e) {
					e.printStackTrace();
					_player.reset();
				}
			}
		}
	}

	/**
	 * Resetting after completion returns the player to idle, which setDataSource needs before the
	 * next play.
	 */
	public void onCompletion(MediaPlayer mp) {
		_playing = false;
		_player.stop();
		_player.reset();

		_playButton.setImageResource(R.drawable.play);
		if(mayRecord()){
			_recordButton.setEnabled(true);
		}
	}

	/**
	 * Stays in force until the next setElementAndDataObject call.
	 */
	public void disable() {
		_disabled = true;
		_recordButton.setEnabled(false);
		_playButton.setEnabled(false);	
	}
}
