// Skip and trigger rules for the survey page; the bundled copy holds none until the server sends its own.
