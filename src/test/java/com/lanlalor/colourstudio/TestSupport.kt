package com.lanlalor.colourstudio

import androidx.core.content.FileProvider

// FileProvider keeps its roots for the process, while each Robolectric test has its own cache
// folder: a test that shares files forgets the roots of the tests before it.
internal fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
