package syronor.valroren.dragonsinker;

/**
 * The Unity player activity that UnityPlayerActivity of this package extends.
 */
public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerActivity {
}
