package fi.galrenex.declaration

import androidx.appcompat.app.AppCompatActivity

class JoinedReadOnlyActivity : AppCompatActivity()
