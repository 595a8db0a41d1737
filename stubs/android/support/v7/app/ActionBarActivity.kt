package android.support.v7.app

/**
 * Stand-in for ActionBarActivity of the support library, gone after 25.x: AppCompatActivity under its old name.
 */
open class ActionBarActivity : AppCompatActivity()
