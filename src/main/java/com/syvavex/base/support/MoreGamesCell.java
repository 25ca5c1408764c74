/*
 * Grid cell that shows one game's name, with each space turned into a line break, and the icon
 * that ImagesCache loads for it. The child views are looked up once inflation finishes, so setGame
 * must be called after that.
 */
package com.syvavex.base.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.zenberel.utils.ImagesCache;

public class MoreGamesCell extends RelativeLayout {

	private MoreGamesActivity.Game game;
	private ImageView iconView;
	private TextView nameView;
	
	public MoreGamesCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		iconView = (ImageView) findViewById(R.id.iconView);
		nameView = (TextView) findViewById(R.id.nameView);
	}

	public MoreGamesActivity.Game getGame() {
		return game;
	}
	
	public void setGame(MoreGamesActivity.Game game) {
		this.game = game;
		
		String name = game.getName();
		// e.g. "Mahjong Solitaire" is shown on two lines.
		if (name.contains(" ")) {
			name = name.replace(" ", "\n");
		}
		nameView.setText(name);
		
		// Cleared first so a recycled cell shows no icon from its previous game while the new one
		// loads.
		iconView.setImageBitmap(null);
		ImagesCache.getInstance().loadImage(game.getIconUrl(), true, false, imageLoadedListener);
	}
	
	// Ignores images that arrive after the cell was reused for another game
	private ImagesCache.OnImageLoadedListener imageLoadedListener = new ImagesCache.OnImageLoadedListener() {
		@Override
		public void imageLoaded(String url, Bitmap bitmap, boolean downloaded) {
			if (url.equals(game.getIconUrl())) {
				iconView.setImageBitmap(bitmap);
			}
		}
		@Override
		public void imageError(String url) {}
	};
}
