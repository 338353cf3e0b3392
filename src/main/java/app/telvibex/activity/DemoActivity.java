package app.telvibex.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The dashboard that the splash and login screens open. */
public class DemoActivity extends AppCompatActivity {
}
