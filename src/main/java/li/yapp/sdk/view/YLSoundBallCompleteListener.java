package li.yapp.sdk.view;

/**
 * サウンドボールのアニメーション終了後の処理
 */
class YLSoundBallCompleteListener implements YLSoundBall.MyTweenListener{

	YLSoundBall soundBall;

	YLSoundBallCompleteListener(YLSoundBall soundBall) {
		this.soundBall = soundBall;
	}

	@Override
	public void onComplete() {
		if( soundBall.scaleType == 2 ) soundBall.hideControls();
		// Flag set only when a status bar view exists.
		if( soundBall.sbStatusBarView != null ) {
			soundBall.sbStatusBarView.barVisible = true;
		}
		// Set last, so a repeated onComplete skips hideControls() until scaleType returns to 2.
		soundBall.scaleType = 3;
	}
}
