package org.bellerel.aasha
