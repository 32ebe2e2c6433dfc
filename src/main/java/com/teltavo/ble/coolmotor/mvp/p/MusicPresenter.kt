/*
 * Loads a music list for an IMusic view and reads cover art for tracks. getMusicList runs on a new
 * thread and puts three bundled raw tracks first, built by getMusicEntityByResId. It then appends
 * device music from MediaStore and delivers the list to onMusicList on the main thread. getImage
 * decodes the album art file found by getAlbumArt, while getBitmap reads art embedded in an audio
 * file.
 */
package com.teltavo.ble.coolmotor.mvp.p

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.content.ClipboardManager
import android.content.Context
import android.database.Cursor

import com.teltavo.ble.coolmotor.R
import com.teltavo.ble.coolmotor.base.BasePresenter
import com.teltavo.ble.coolmotor.entity.MusicEntity
import com.teltavo.ble.coolmotor.mvp.i.IMusic

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MusicPresenter : BasePresenter<IMusic>() {
	val FILTER_SIZE = 1 * 1024 * 1024// 1 Mb
	val FILTER_DURATION = 1 * 60 * 1000 // 1分钟
	/**
	 * Keeps the subscription made by getMusicList.
	 */
	private var mCompositeDisposable = CompositeDisposable()
	private var proj_music = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
	                     MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
	                     MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
	                     MediaStore.Audio.Media.DURATION)

	/**
	 * Query failures are caught, so the bundled entries, plus any rows read before the failure,
	 * are still emitted.
	 */
	fun getMusicList() {
		//开启线程
		//接口回调上来
		mCompositeDisposable.add(Observable.create<List<MusicEntity>> { emitter ->
			//此处主要使用数据库查询音乐数据
			//通过ContentProvider传递数据
			var list = ArrayList<MusicEntity>()
			list.add(getMusicEntityByResId(R.raw.dream_it_possible))
			list.add(getMusicEntityByResId(R.raw.faded))
			list.add(getMusicEntityByResId(R.raw.sait))
			var cursor: Cursor? = null
			try {
				// A null context makes the resolver and cursor null, so the loop is skipped and
				// only the bundled tracks are emitted.
				val contentResolver = mView.mContext()?.contentResolver
				// Only rows marked as music: ringtones, notifications and recordings stay out.
				cursor = contentResolver?.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				                                    null, MediaStore.Audio.Media.IS_MUSIC + " != ?", arrayOf("0"),
				                                    null)
				while (cursor != null && cursor.moveToNext()) {
					Log.e("TAG", "getMusicList: ??")
					//获取标题，即歌名
					val title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
					//获取音乐地址
					val musicUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
					val musicAuthor = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
					//获取音乐时长
					val durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
					// A row is skipped when the cursor lacks the duration or album id column,
					// instead of reading index -1.
					if (durationIndex < 0) continue
					val duration = cursor.getInt(durationIndex)
					val albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
					if (albumIdIndex < 0) continue
					val albumId = cursor.getInt(albumIdIndex)
					// Files ending in .wav or .amr are left out of the list.
					if (musicUrl.endsWith(".wav") || musicUrl.endsWith(".amr"))
						continue
					list.add(MusicEntity(title, musicUrl, musicAuthor, duration, albumId))
				}
			} catch (e: Exception) {
				// The text of any query exception, prefixed with "1:", is copied to the clipboard.
				val manager = mView.mContext()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
				manager?.text = "1:" + e.toString()
			} finally {
				cursor?.close()
			}
			emitter.onNext(list)
		}.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
			//放到主线程中执行
				mView.onMusicList(it)
		}))
	}

	fun getMusicEntityByResId(id: Int): MusicEntity {
		var error = ""
		try {
			val uri = Uri.parse("android.resource://" + mView.mContext().packageName + "/" + id)
			val md = MediaPlayer()
			md.setDataSource(mView.mContext(), uri)
			// prepare is synchronous, so the duration is ready to read before the player is
			// released.
			md.prepare()

			val duration: Int = md.duration
			md.release()
			// Only the three known raw ids map to a fixed title and artist, each with album id 0;
			// any other id falls through.
			when (id) {
				R.raw.dream_it_possible -> return MusicEntity("Dream It Possible", uri, "Delacey", duration, 0)
				R.raw.faded -> return MusicEntity("Faded", uri, "Alan Walker", duration, 0)
				R.raw.sait -> return MusicEntity("Salt", uri, "Ava Max", duration, 0)
			}
		} catch (e: Exception) {
			error = e.toString()
			Log.e("TAG", "getMusicEntityByResId: " + error)
		}
		// Reached when setup throws or the id is unknown: the error text, prefixed with "2:", goes
		// to the clipboard, and an entry built from only that text is returned.
		Log.e("TAG", "getMusicEntityByResId: 返空")
		val manager = mView.mContext()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		manager?.text = "2:" + error
		return MusicEntity("已经复制：" + error)
	}

	/**
	 * Returns the picture embedded in the audio file at url, or null when it has none or reading
	 * fails.
	 */
	fun getBitmap(url: String): Bitmap? {
		try {
			val mmr = MediaMetadataRetriever()
			mmr.setDataSource(url)
			val picture = mmr.embeddedPicture   //获取字节数组
			mmr.release()
			return if (picture != null) {
				BitmapFactory.decodeByteArray(picture, 0, picture.size)
			} else null
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return null
	}

	/**
	 * Turns an album id into a drawable by decoding its art file, or returns null when no path is
	 * found.
	 */
	fun getImage(id: Int): BitmapDrawable? {
		var albumArt = getAlbumArt(id)
		if (albumArt == null) {
			albumArt = ""
		}
		if (TextUtils.isEmpty(albumArt)) {
			return null
		}
		val bitmap = BitmapFactory.decodeFile(albumArt)
		return BitmapDrawable(bitmap)
	}

	/**
	 * 获取专辑封面
	 */
	private fun getAlbumArt(album_id: Int): String? {
		var mUriAlbums = Uri.parse("content://media/external/audio/albums")
		val projection = arrayOf("album_art")
		val cur = mView.mContext().contentResolver.query(
			Uri.parse(mUriAlbums.toString() + "/" + Integer.toString(album_id)),
			projection, null, null, null)
		var album_art: String? = null
		// Reads the first column of the first row only when the cursor exists and has at least one
		// row and one column; otherwise the result is null.
		if ((cur?.count ?: 0) > 0 && (cur?.columnCount ?: 0) > 0) {
			cur?.moveToNext()
			album_art = cur?.getString(0)
		}
		cur?.close()
		return album_art
	}
}
