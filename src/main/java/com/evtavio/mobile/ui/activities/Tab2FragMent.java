/*
 * Flips a card between two faces held in one container, using a 3D rotation run in two halves.
 * Tapping the info image turns the container from 0 to 90 degrees; when that half ends, the faces
 * are swapped and a second animation turns from 270 to 360 to show the black face. Tapping the
 * black face runs the mirror path: 360 to 270, swap, then 90 to 0, bringing back the right face.
 * DisplayNextView links each first half to its SwapViews step, and the sign of the number passed
 * along chooses which face becomes visible.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evtavio.mobile.animations.Rotate3dAnimation;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.ysc.i5cc.R;

@SuppressLint("NewApi")
public class Tab2FragMent extends BaseFragMent implements View.OnClickListener
{

	private FrameLayout container_flView;
	private RelativeLayout vip_right_rlView, vip_black_rlView;
	private ImageView information_imgView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.tab_categories, container, false);
		container_flView = (FrameLayout) v.findViewById(R.id.container_flView);
		vip_right_rlView = (RelativeLayout) v.findViewById(R.id.vip_box_right_rlView);
		vip_black_rlView = (RelativeLayout) v.findViewById(R.id.vip_box_black_rlView);
		information_imgView = (ImageView)v.findViewById(R.id.info_imgView);
		information_imgView.setOnClickListener(this);
		vip_black_rlView.setOnClickListener(this);

		// Asks the container to keep its children's drawing cache across animations, since every
		// rotation here is started on the container itself.
		container_flView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		return v;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.info_imgView:
				goBack();
				break;
			case R.id.vip_box_black_rlView:
				goRight();
				break;
		}
	}

	private void goBack()
	{
		// The pivot is the container's centre, so the turn is about its middle; the sizes are read
		// at click time, after layout.
		float centerX = container_flView.getWidth() / 2.0f;
		float centerY = container_flView.getHeight() / 2.0f;

		Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		// Fill-after holds the container at the edge-on end angle until the second half starts, so
		// the face swap is not seen.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// 1 tells SwapViews to reveal the black face.
		rotation.setAnimationListener(new DisplayNextView(1));

		container_flView.startAnimation(rotation);
	}

	private void goRight()
	{
		float centerX = container_flView.getWidth() / 2.0f;
		float centerY = container_flView.getHeight() / 2.0f;

		Rotate3dAnimation rotation = new Rotate3dAnimation(360, 270, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// -1 tells SwapViews to reveal the right face.
		rotation.setAnimationListener(new DisplayNextView(-1));

		container_flView.startAnimation(rotation);
	}

	private final class SwapViews implements Runnable
	{
		private final int mPosition;

		public SwapViews(int position)
		{
			mPosition = position;
		}

		@Override
		public void run()
		{
			float centerX = container_flView.getWidth() / 2.0f;
			float centerY = container_flView.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			// Any value of 0 or more reveals the black face; only negative values reveal the right
			// face.
			if (mPosition > -1)
			{
				vip_right_rlView.setVisibility(View.GONE);
				vip_black_rlView.setVisibility(View.VISIBLE);
				vip_black_rlView.requestFocus();

				rotation = new Rotate3dAnimation(270, 360, centerX, centerY,
						310.0f, false);
			}
			else
			{
				vip_black_rlView.setVisibility(View.GONE);
				vip_right_rlView.setVisibility(View.VISIBLE);
				vip_right_rlView.requestFocus();

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f,
						false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			container_flView.startAnimation(rotation);
		}
	}

	private final class DisplayNextView implements Animation.AnimationListener
	{
		private final int mPosition;

		public DisplayNextView(int position)
		{
			mPosition = position;
		}

		public void onAnimationStart(Animation animation)
		{
		}

		public void onAnimationEnd(Animation animation)
		{
			// Posting runs the swap and the second half on a later turn of the UI thread, after
			// this end callback has returned, instead of starting a new animation from inside it.
			container_flView.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation)
		{
		}
	}
}
